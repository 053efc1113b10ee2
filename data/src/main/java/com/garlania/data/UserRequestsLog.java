/*
 * Entity that holds only a generated id; each saved row stands for one logged request.
 */
package com.garlania.data;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Archive entry of an HTTP request.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class UserRequestsLog {

	@Id
	@GeneratedValue
	private Long id;
}
