/*
 * Extra query mixed into IconRepository and implemented in IconRepositoryImpl.
 */
package com.garlania.service.repository.icon;

public interface IconRepositoryCustom
{
	boolean isIconUsed(Long projectId, Long iconId);
}
