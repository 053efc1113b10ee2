/*
 * A line on the structure view from one facility label to another, whose screen coordinates are
 * the centres of the two labels. The connection keys go into the inherited keys field.
 */
package com.garlania.service.business.presentation.structure;

import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.presentation.ConnectionLabel;

import java.util.Set;

public class StructureConnectionLabel extends ConnectionLabel {

    private final StructureFacilityLabel from;
    private final StructureFacilityLabel to;

    public StructureConnectionLabel(StructureFacilityLabel from, StructureFacilityLabel to, boolean straight, Set<ConnectionKey> keys) {
        super(straight);
        this.from = from;
        this.to = to;
        this.keys = keys;
    }

    @Override
    public void updateUICoords() {
        // Centres use integer division; a label at (100, 40) with a 32x32 image gives (116, 56).
        uiCoords = new int[4];
        uiCoords[0] = from.getLocationX() + from.getImageWidth() / 2;
        uiCoords[1] = from.getLocationY() + from.getImageHeight() / 2;
        uiCoords[2] = to.getLocationX() + to.getImageWidth() / 2;
        uiCoords[3] = to.getLocationY() + to.getImageHeight() / 2;
    }

    public int getXFrom() {
        return getUICoords()[0];
    }

    public int getYFrom() {
        return getUICoords()[1];
    }

    /**
     * Reads the last x/y pair of the coordinate array; with fewer than two entries it falls back
     * to the start point.
     */
    public int getXTo() {
        return getUICoords().length < 2 ? getXFrom() : getUICoords()[getUICoords().length - 2];
    }

    public int getYTo() {
        return getUICoords().length < 2 ? getYFrom() : getUICoords()[getUICoords().length - 1];
    }

    public StructureFacilityLabel getFrom() {
        return from;
    }

    public StructureFacilityLabel getTo() {
        return to;
    }
}
