/*
 * Spring Data JPA access to Banner entities, whose key is the composite BannerId, with an added
 * look-up of a user's banners in one state.
 */
package com.garlania.service.repository;

import com.garlania.data.banner.Banner;
import com.garlania.data.banner.BannerId;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BannerRepository extends JpaRepository<Banner, BannerId> {
    @Override
    @NotNull
    Optional<Banner> findById(@NotNull BannerId bannerId);

    /**
     * The IdUserId part of the derived name walks into the composite id's userId property, so
     * banners are matched on the user half of BannerId plus their state.
     */
    List<Banner> findAllByIdUserIdAndState(@NotNull Long userId, @NotNull Banner.State state);
}
