/*
 * A facility label on the structure view that wraps a scenario Node and copies every location
 * change into it. It also collects the incoming and outgoing connection labels that are attached
 * to it.
 */
package com.garlania.service.business.presentation.structure;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.scenario.structure.Node;
import com.garlania.service.business.presentation.FacilityLabel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StructureFacilityLabel extends FacilityLabel<IFacilityData> {
    private final Set<StructureConnectionLabel> connectionsIn = new HashSet<>();
    private final Set<StructureConnectionLabel> connectionsOut = new HashSet<>();
    private final Node node;

    public StructureFacilityLabel(String title, String description, List<IFacilityData> fDatas, Node node) {
        super(title, description, fDatas);
        this.node = node;
    }

    public void addConnectionIn(StructureConnectionLabel connection) {
        connectionsIn.add(connection);
    }

    public void addConnectionOut(StructureConnectionLabel connection) {
        connectionsOut.add(connection);
    }

    /**
     * Rescales the stored location by cachedZoom through the overridden setters, so the node moves
     * with the label.
     */
    @Override
    protected void updateXY() {
        setLocationX(zoom(locationX, cachedZoom));
        setLocationY(zoom(locationY, cachedZoom));
    }

    /**
     * Zoom 4 is the identity scale: coord 100 gives 100 at zoom 4, 20 at zoom 0 and 200 at zoom 9.
     * Fractions are floored.
     */
    public static int zoom(int coord, int newZoom) {
        return (int) Math.floor(coord * (newZoom + 1) / 5.0);
    }

    public Set<StructureConnectionLabel> getConnectionsIn() {
        return connectionsIn;
    }

    public Set<StructureConnectionLabel> getConnectionsOut() {
        return connectionsOut;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Both setters keep the node's coordinates equal to the label's location.
     */
    @Override
    public void setLocationX(int locationX) {
       super.setLocationX(locationX);
       node.setX(locationX);
    }

    @Override
    public void setLocationY(int locationY) {
        super.setLocationY(locationY);
        node.setY(locationY);
    }
}
