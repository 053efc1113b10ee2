/*
 * Composite key embedded in Banner. Each distinct combination of user, type and both version
 * strings gets its own banner row.
 */
package com.garlania.data.banner;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Key of a banner shown to a user: user, type, banner version and program version.
 */
@Embeddable
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BannerId implements Serializable {

	private Long userId;

	/**
	 * Persisted by constant name, so renaming a BannerType constant orphans the keys already
	 * stored.
	 */
	@Enumerated(EnumType.STRING)
	private BannerType bannerType;

	private String version;

	private String alxVersion;
}
