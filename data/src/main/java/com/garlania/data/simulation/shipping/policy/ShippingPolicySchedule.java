/*
 * Shipping policy type whose parameter is a table of Schedule rows; getSortedScheduleRows gives
 * them in departure order without changing the stored list.
 */
package com.garlania.data.simulation.shipping.policy;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.shipping.AShippingPolicyType;
import com.garlania.data.simulation.shipping.Schedule;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ships by a schedule: each row says what goes where and when. */
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicySchedule extends AShippingPolicyType {

	@Parameter(name = "Schedule", type = EditorType.ShippingScheduleTable)
	private List<Schedule> scheduleRows = new ArrayList<>();

	/** @return the rows by date, then trip, then stop order */
	public List<Schedule> getSortedScheduleRows() {
		// Rows without a date-time or a trip id sort after the others, and stops of one trip
		// follow orderIndex: rows (10:00, "B", 1), (10:00, "A", 2) and (null, "A", 0) come out as
		// the A row, the B row, then the null row. Stream.toList returns an unmodifiable list.
		return scheduleRows.stream()
				.sorted(Comparator.comparing(Schedule::getDateTime, Comparator.nullsLast(Comparator.<LocalDateTime>naturalOrder()))
						.thenComparing(Schedule::getTripId, Comparator.nullsLast(Comparator.<String>naturalOrder()))
						.thenComparingInt(Schedule::getOrderIndex))
				.toList();
	}
}
