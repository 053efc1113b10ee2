/*
 * Enumerates subsets of a list of scenario objects by index without building them all. size adds
 * the binomial counts for each allowed subset size. getValue walks the same sizes to find the
 * block holding the index, then ranks within it to build one combination.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableWrapper;
import com.garlania.data.experiment.variation.AbstractVariator;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets of scenario objects: every combination of {@link #getMinValues()} to
 * {@link #getMaxValues()} of the objects, smaller sets first, each in list order.
 */
@Entity
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class MultipleLinkListVariator extends AbstractVariator {

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<PersistableWrapper<IPersistable>> values = new ArrayList<>();

	@Getter
	@Setter
	private int minValues = 1;

	@Getter
	@Setter
	private int maxValues = 1;

	public List<IPersistable> getValues() {
		return values.stream().map(PersistableWrapper::getPersistable).toList();
	}

	public void setValues(List<? extends IPersistable> values) {
		this.values.clear();
		if (values != null) {
			values.forEach(this::addValue);
		}
	}

	public void addValue(IPersistable value) {
		values.add(new PersistableWrapper<>(value));
	}

	@Override
	public int size() {
		int n = values.size();
		int size = 0;
		// Sizes are clamped to 0..n: with 4 objects, min 1 and max 2, the count is C(4,1) + C(4,2)
		// = 4 + 6 = 10.
		for (int k = Math.max(0, minValues); k <= Math.min(n, maxValues); k++) {
			size += binomial(n, k);
		}
		return size;
	}

	@Override
	public List<IPersistable> getValue(int index) {
		List<IPersistable> all = getValues();
		int n = all.size();
		int rest = index;
		for (int k = Math.max(0, minValues); k <= Math.min(n, maxValues); k++) {
			int count = binomial(n, k);
			// In that example, index 5 skips the 4 single-object sets, leaving rest 1, which gives
			// the second pair.
			if (rest < count) {
				return combination(all, k, rest);
			}
			rest -= count;
		}
		throw new IndexOutOfBoundsException("Index " + index + " of " + size());
	}

	/** The rank-th k-element combination in lexicographic order of positions. */
	private static List<IPersistable> combination(List<IPersistable> all, int k, int rank) {
		List<IPersistable> result = new ArrayList<>(k);
		int n = all.size();
		int start = 0;
		for (int chosen = 0; chosen < k; chosen++) {
			for (int i = start; i < n; i++) {
				// Counts the combinations that take position i next; if the rank is below that
				// count, i is chosen, else they are skipped. For n 4, k 2 and rank 1 this picks
				// positions 0 and 2.
				int withI = binomial(n - i - 1, k - chosen - 1);
				if (rank < withI) {
					result.add(all.get(i));
					start = i + 1;
					break;
				}
				rank -= withI;
			}
		}
		return result;
	}

	private static int binomial(int n, int k) {
		if (k < 0 || k > n) {
			return 0;
		}
		long r = 1;
		for (int i = 1; i <= k; i++) {
			// Multiplying before dividing keeps every step exact, since each partial result is
			// itself a binomial coefficient.
			r = r * (n - k + i) / i;
		}
		return (int) r;
	}
}
