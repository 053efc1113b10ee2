/*
 * Wraps the user repository in Spring transactions, with lookups read-only and saves in a writable
 * transaction. Lookups come in three styles: they throw a not-found ManagerException, return null,
 * or return the repository's list as is. The settings lookup lets the class serve as an
 * IUserSettingsProvider.
 */
package com.garlania.service.business;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.auth.UserSettings;
import com.garlania.data.util.IUserSettingsProvider;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.UserRepository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class UserManager implements IUserSettingsProvider {
    private final UserRepository userRepository;

    /**
     * Yields null both when no user has this name and when the found user's license info is itself
     * null, so callers cannot tell the two apart.
     */
    @Transactional(readOnly = true)
    public LicenseKeyInfo findUserLicense(String username) {
        return userRepository.findByUsername(username)
                .map(User::getLicenseInfo)
                .orElse(null);
    }
    
    @Transactional(readOnly = true)
    public User findByUsername(String username) {
        Optional<User> userOptional = userRepository.findByUsername(username);
        // The guard comes before get(), which on an empty Optional would otherwise throw
        // NoSuchElementException.
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User by username", username);
        return userOptional.get();
    }
    
    @Transactional(readOnly = true)
    public User findByUsernameOrNull(String username) {
        return userRepository.findByUsername(username).orElse(null);
    }
    
    @Transactional(readOnly = true)
    public List<User> findByUsergroup(UserGroup userGroup) {
        return userRepository.findByUsergroup(userGroup);
    }
    
    @Transactional(readOnly = true)
    public User findById(Long id) {
        Optional<User> userOptional = userRepository.findById(id);
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User by id", id);
        return userOptional.get();
    }

    @Transactional(readOnly = true)
    public User findByApiKey(String apiKey) {
        Optional<User> userOptional = userRepository.findByApiKey(apiKey);
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User by apiKey", apiKey);
        return userOptional.get();
    }

    @Transactional(readOnly = true)
    public List<User> findAll() {
        return userRepository.findAll();
    }

    @Transactional(readOnly = true)
    public List<User> findByUsergroupNotIn(List<UserGroup> excludeGroups) {
        return userRepository.findByUsergroupNotIn(excludeGroups);
    }
    
    /**
     * Runs in a writable transaction; callers should keep using the returned instance, since a
     * repository save may hand back a different managed copy than the argument.
     */
    @Transactional
    public User save(User user) {
        return userRepository.save(user);
    }

    @Transactional
    public List<User> saveAll(Collection<User> users) {
        return userRepository.saveAll(users);
    }

    @Transactional(readOnly = true)
    public UserSettings getUserSettings(String username) {
        // Same lookup as findByUsername, but the not-found message labels the subject only as User
        // and only the settings are returned.
        Optional<User> userOptional = userRepository.findByUsername(username);
        ManagerException.throwNotFoundIf(!userOptional.isPresent(), "User", username);
        return userOptional.get().getSettings();
    }

}
