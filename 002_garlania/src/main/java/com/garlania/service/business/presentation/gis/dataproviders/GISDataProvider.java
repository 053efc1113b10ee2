/*
 * Abstract base for map data providers that adds GIS-specific label builders on top of the
 * facility and connection label lists inherited from ADataProvider. Subclasses call
 * resolveCustomTypes first so custom type texts are readable. They then call addFacilityLabel to
 * place each facility at its location, and addConnectionLabel to draw lines, with or without the
 * connection keys used for filtering.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.presentation.ADataProvider;
import com.garlania.service.business.presentation.gis.GISConnectionLabel;
import com.garlania.service.business.presentation.gis.GISFacilityLabel;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public abstract class GISDataProvider<T extends IPresentationDataSource>
  extends ADataProvider<T, GISFacilityLabel, GISConnectionLabel> {

  public GISDataProvider(T source) {
    super(source);
  }

  /**
   * Returns null and adds nothing for a null facility or one without a location. Otherwise it
   * builds a label from the latitude, longitude, name and a type text prefixed with
   * Messages.Text_Type, appends it to the inherited list and returns it.
   */
  protected GISFacilityLabel addFacilityLabel(FacilityData f) {
    if (f == null || f.getLocation() == null) {
      return null;
    }
    GISFacilityLabel facilityLabel = new GISFacilityLabel(
      f.getLocation()
       .getLatitude(),
      f.getLocation()
       .getLongitude(),
      f.getLocation(),
      f.getName(),
      Messages.Text_Type + CustomTypeManager.getReadableText(f.getCustomType()),
      f
    );
    facilityLabels.add(facilityLabel);
    return facilityLabel;
  }

  /**
   * This overload attaches the connection keys behind the line. The overload below draws the line
   * without any keys.
   */
  protected void addConnectionLabel(Location from, Location to, boolean straight, Set<ConnectionKey> keys) {
    connectionLabels.add(new GISConnectionLabel(from, to, straight, keys));
  }


  protected void addConnectionLabel(Location from, Location to, boolean straight) {
    connectionLabels.add(new GISConnectionLabel(from, to, straight));
  }

  /**
   * Gathers the plain source and destination of every entry, not their wrappers, and drops repeats
   * by equality. It then resolves the custom type of each one that is an
   * IGenericReducedCustomizedObject.
   */
  protected void resolveCustomTypes(@NotNull CustomTypeManager customTypeManager,
                                    @NotNull List<SourceDestinationSourcing> sdsList) {
    sdsList.stream()
           .flatMap(o -> Stream.of(new IFacilityData[]{o.getSource(), o.getDestination()}))
           .distinct()
           .filter(o -> o instanceof IGenericReducedCustomizedObject)
           .forEach(o -> customTypeManager.resolveCustomType(((IGenericReducedCustomizedObject) o).getCustomType()));
  }
}
