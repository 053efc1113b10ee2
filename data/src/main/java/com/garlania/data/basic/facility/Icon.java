/*
 * Icon entity holding a facility type's map color as separate red, green and blue parts, together
 * with a project id and a default flag. Equality compares only the type and the color, so icons
 * with different ids or projects are equal when type and color match.
 */
package com.garlania.data.basic.facility;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Map icon of a project's facilities of one type: a color; one default icon per type.
 */
@Entity(name = "Icon")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = { "type", "red", "green", "blue" })
public class Icon {

	@Id
	@GeneratedValue
	private Long id;

	private Long projectId;

	private FacilityType type;

	private boolean defaultIcon;

	private int red;

	private int green;

	private int blue;

	/** Whether facilities of the project show this icon; worked out when the icon is read. */
	@Transient
	private boolean using;

	/**
	 * An icon of the type with the color given as one RGB number (0xRRGGBB), as older files
	 * store it.
	 */
	public Icon(int rgb, FacilityType type) {
		this.type = type;
		// Takes bits 16-23, 8-15 and 0-7; e.g. 0x12AB34 gives red 0x12, green 0xAB and blue 0x34.
		setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	public void setColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
