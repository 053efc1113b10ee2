package com.garlania.data.basic.facility;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.AllArgsConstructor;
import lombok.Builder;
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

	public void setColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
