/*
 * Turns a list of ids into a list of inclusive ranges. Ids are first deduplicated, in arrival
 * order, into a pending list; optimize then moves them into the range list and empties the pending
 * list. The first pending id becomes a range of its own, and the rest are sorted and grouped. For
 * input [5, 3, 4, 7, 5] the ranges are (5,5), (3,4), (7,7).
 */
package com.garlania.service.services.dialog;

import com.garlania.data.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class DialogDataIdSelection {

    /**
     * Most ids one range may span: the 250 consecutive ids 1..250 give (1,100), (101,200),
     * (201,250).
     */
    private static final int CHUNK_SIZE = 100;

    private final List<Long> tempIdList;
    /**
     * Stays -1 until optimize has seen at least one pending id.
     */
    private long firstId = -1L;
    private final List<Pair<Long, Long>> idSelections = new ArrayList<>();

    public DialogDataIdSelection(List<Long> idList) {
        tempIdList = new ArrayList<>();
        appendToTempIdList(idList);
        optimize();
    }

    // The first id stays as a standalone range; the remaining ids are sorted
    // and compressed into ranges of consecutive ids.
    public void optimize() {
        if (tempIdList.isEmpty()) {
            return;
        }
        initFirstId(tempIdList.getFirst());
        List<Long> idsToOptimize = new ArrayList<>(tempIdList.subList(1, tempIdList.size()));
        optimizeIdList(idsToOptimize);
        tempIdList.clear();
    }

    public void appendToTempIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        // Duplicates are checked only against ids still pending, not against ranges built by an
        // earlier optimize, so ids appended later can repeat them.
        Set<Long> existingIds = new LinkedHashSet<>(tempIdList);
        for (Long id : idList) {
            if (existingIds.add(id)) {
                tempIdList.add(id);
            }
        }
    }

    public List<Pair<Long, Long>> getIdSelections() {
        // Returns the internal list itself, so changes a caller makes show up in this object.
        return idSelections == null ? new ArrayList<>() : idSelections;
    }

    public boolean containsCachedIdList() {
        return !idSelections.isEmpty();
    }

    private void initFirstId(Long id) {
        firstId = id;
        idSelections.add(Pair.of(firstId, firstId));
    }

    private void optimizeIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        Collections.sort(idList);
        long start = idList.getFirst();
        long previous = start;
        int chunkSize = 1;
        for (int i = 1; i < idList.size(); i++) {
            long current = idList.get(i);
            if (current == previous + 1 && chunkSize < CHUNK_SIZE) {
                previous = current;
                chunkSize++;
                continue;
            }
            idSelections.add(Pair.of(start, previous));
            start = current;
            previous = current;
            chunkSize = 1;
        }
        idSelections.add(Pair.of(start, previous));
    }
}
