/*
 * Small stream helpers: a per-key distinct filter, concatenation of any number of streams, and
 * splitting a list into runs of equal keys.
 */
package com.garlania.service.business.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class StreamUtil {

	public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		// Each call makes a fresh concurrent set; the predicate keeps the first element per key,
		// and the set grows for its whole life.
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		return t -> seen.add(keyExtractor.apply(t));
	}

	@SafeVarargs
	@NotNull
	public static <T> Stream<T> concatStreams(Stream<T>... streams) {
		if(0 == streams.length)return Stream.empty();
		if(1 == streams.length)return streams[0];

		// Concatenates left to right, so element order follows argument order.
		Stream<T> result = Stream.concat(streams[0], streams[1]);
		for(int i = 2; i < streams.length; i++){
			result = Stream.concat(result, streams[i]);
		}
		return result;
	}

	public static <T, K> List<List<T>> groupConsecutiveBy(List<T> input, Function<T, K> classifier) {
		ArrayList<List<T>> result = new ArrayList<>();
		ArrayList<T> currentGroup = new ArrayList<>();
		K lastKey = null;
		boolean first = true;

		for (T item : input) {
			K key = classifier.apply(item);
			// A new group starts only when the key differs from the previous item's; keys A,A,B,A
			// give [[A,A],[B],[A]], and empty input gives an empty list.
			if (!first && !Objects.equals(key, lastKey)) {
				result.add(currentGroup);
				currentGroup = new ArrayList<>();
				currentGroup.add(item);
			} else {
				currentGroup.add(item);
			}
			lastKey = key;
			first = false;
		}

		if (!currentGroup.isEmpty()) {
			result.add(currentGroup);
		}

		return result;
	}
}
