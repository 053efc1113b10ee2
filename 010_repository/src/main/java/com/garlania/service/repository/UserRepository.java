/*
 * Spring Data derives each query from its method name: look-up by username or API key, by one user
 * group, by groups outside a given list, or by a collection of ids.
 */
package com.garlania.service.repository;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByUsername(String username);
    Optional<User> findByApiKey(String apiKey);
    List<User> findByUsergroup(UserGroup usergroup);
    List<User> findByUsergroupNotIn(List<UserGroup> usergroup);
    List<User> findByIdIn(Collection<Long> ids);
}
