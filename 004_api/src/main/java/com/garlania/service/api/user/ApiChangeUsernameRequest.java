/*
 * Carries the current and requested new username, each of which must be non-empty when validated.
 */
package com.garlania.service.api.user;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiChangeUsernameRequest {

  /**
   * Rejects null and empty strings only, so a name made of spaces still passes.
   */
  @NotEmpty
  public String oldUsername;
  
  @NotEmpty
  public String newUsername;

}
