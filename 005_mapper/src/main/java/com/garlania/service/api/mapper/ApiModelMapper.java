/*
 * Converts domain objects such as scenarios, run configurations, runs, table metadata and icons
 * into API view objects, and converts UUID and date-time values to and from strings, by
 * configuring one ModelMapper in its constructor. The constructor registers each PropertyMap, ties
 * experiment subclasses to shared base TypeMaps with include and includeBase, adds global
 * converters, and then validates the whole setup. The public static converters are plain values
 * that can also be attached to single mappings. Calls to map with a null source return null
 * instead of reaching ModelMapper.
 */
package com.garlania.service.api.mapper;

import com.garlania.data.IPersistable;
import com.garlania.data.SimpleEntity;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.data.experiment.transport_optimization.TransportOptimizationExperimentData;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.options.CtsResultForCalcPreferences;
import com.garlania.data.resource.Messages;
import com.garlania.service.api.ApiIdNameDataObject;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.experiment.ApiAGFARunConfiguration;
import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.experiment.ApiBasicRunConfiguration;
import com.garlania.service.api.experiment.ApiRCDashboard;
import com.garlania.service.api.experiment.ApiTORC;
import com.garlania.service.api.experiment.variation.ApiVariation;
import com.garlania.service.api.mapper.converter.IdentifiableCollectionToUuidStringArrayConverter;
import com.garlania.service.api.mapper.experiment.AGFARCToApiMapper;
import com.garlania.service.api.mapper.experiment.ARCToApiMapper;
import com.garlania.service.api.mapper.experiment.BasicRunConfigurationToApiMapper;
import com.garlania.service.api.mapper.experiment.CTORCToApiMapper;
import com.garlania.service.api.mapper.experiment.CTSRCToApiMapper;
import com.garlania.service.api.mapper.experiment.ChartToApiMapper;
import com.garlania.service.api.mapper.experiment.ComparisonRCToApiMapper;
import com.garlania.service.api.mapper.experiment.CustomRCToApiMapper;
import com.garlania.service.api.mapper.experiment.DashboardPageToApiMapper;
import com.garlania.service.api.mapper.experiment.GFARCToApiMapper;
import com.garlania.service.api.mapper.experiment.GFAWithRoadsRCToApiMapper;
import com.garlania.service.api.mapper.experiment.LastMileOptimizationRcToApiMapper;
import com.garlania.service.api.mapper.experiment.NORCToApiMapper;
import com.garlania.service.api.mapper.experiment.RARCToApiMapper;
import com.garlania.service.api.mapper.experiment.RCDashboardToApiMapper;
import com.garlania.service.api.mapper.experiment.SSRCToApiMapper;
import com.garlania.service.api.mapper.experiment.SimulationRcToApiMapper;
import com.garlania.service.api.mapper.experiment.TORCToApiMapper;
import com.garlania.service.api.mapper.experiment.VariationRCToApiMapper;
import com.garlania.service.api.mapper.icon.IconToApiMapper;
import com.garlania.service.api.mapper.run.BasicRunToApiMapper;
import com.garlania.service.api.mapper.scenario.ScenarioToApiMapper;
import com.garlania.service.api.run.ApiBasicRun;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.experiment.variation.VariationMapper;
import com.garlania.service.domain.Identifiable;
import com.garlania.service.domain.util.DateUtils;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.modelmapper.AbstractConverter;
import org.modelmapper.Converters;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;
import org.springframework.stereotype.Component;

/**
 * As a Spring component, this configuration runs when the bean is created, so a failing validate()
 * stops bean creation rather than showing up on a later map call.
 */
@Component
public class ApiModelMapper extends ModelMapper {

	/**
	 * ISO_INSTANT prints the instant in UTC with a trailing Z, which is the form that the first
	 * branch of STRING_TO_LOCAL_DATE_TIME recognises.
	 */
	private static final DateTimeFormatter ZONED_DATE_TIME_FORMAT = DateTimeFormatter.ISO_INSTANT;
	/**
	 * Used only for strings that do not end in Z, parsing them as ISO local date-times.
	 */
	private static final DateTimeFormatter LOCAL_DATE_TIME_FORMAT = DateTimeFormatter.ISO_DATE_TIME;
	
	/**
	 * The no-argument constructor makes each UUID its toString() form. The empty body creates an
	 * anonymous subclass, so the concrete type arguments can be read from its class when the
	 * converter is registered.
	 */
	private final static ToStringConverter<UUID> UUID_TO_STRING = new ToStringConverter<>() {
		
	};
	
	/**
	 * UUID.fromString throws IllegalArgumentException on malformed text, while null text yields
	 * null through FromStringConverter.
	 */
	private final static FromStringConverter<UUID> STRING_TO_UUID = new FromStringConverter<>(UUID::fromString) {
		
	};
	
	/**
	 * The value is first turned into a ZonedDateTime by DateUtils and then printed as a UTC
	 * instant, so the output always ends in Z.
	 */
	private final static ToStringConverter<LocalDateTime> LOCAL_DATE_TIME_TO_STRING = new ToStringConverter<>(ldt ->  
		DateUtils.toZonedDateTime(ldt).format(ZONED_DATE_TIME_FORMAT)
	) {
		
	};
	
	/**
	 * Accepts both the Z-suffixed form produced by LOCAL_DATE_TIME_TO_STRING and plain ISO local
	 * date-times; text that fits neither throws DateTimeParseException.
	 */
	private final static FromStringConverter<LocalDateTime> STRING_TO_LOCAL_DATE_TIME = new FromStringConverter<>(text -> {
		// String is in ISOZonedDateTime  format 
		if(text.endsWith("Z")) return DateUtils.toLocalDateTime(ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME));
		// String is in ISODateTime (local) format 		
		return LocalDateTime.parse(text, LOCAL_DATE_TIME_FORMAT);
	}) {
		
	};
	
	/**
	 * Delegates to UUID_TO_STRING, so the id string has the same form as a directly mapped UUID; a
	 * non-null object whose UUID is null also yields null.
	 */
	public final static ToStringConverter<Identifiable> IDENTIFIABLE_TO_UUID_STRING = new ToStringConverter<>(o -> UUID_TO_STRING.convert(o.getUuid())) {
		
	};

	public final static IdentifiableCollectionToUuidStringArrayConverter IDENTIFIABLE_COLLECTION_TO_UUID_STRING_ARRAY_CONVERTER = new IdentifiableCollectionToUuidStringArrayConverter();
	
	/**
	 * The JSON target class is resolved from this anonymous subclass's type argument, so text such
	 * as [1,2,3] parses into an Integer[] of three elements.
	 */
	public final static FromJSONConverter<Integer[]> STRING_TO_IDS = new FromJSONConverter<>() {
		
	};

	/**
	 * The id carries the custom type's class name and the name its readable text from
	 * CustomTypeManager; a null source gives null.
	 */
	public final static AbstractConverter<CustomType<?>, ApiIdNameObject> CUSTOM_TYPE_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(CustomType<?> source) {
			if (source == null)
				return null;
			ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
			apiIdNameObject.id = source.getClsName();
			apiIdNameObject.name = CustomTypeManager.getReadableText(source);
			return apiIdNameObject;
		}
	};

	/**
	 * Unlike CUSTOM_TYPE_CONVERTER, this never returns null: a null source, or one without a class
	 * name, becomes a fixed DEFAULT_PROCESSOR entry named with the Messages default text.
	 */
	public final static AbstractConverter<CustomType<?>, ApiIdNameObject> PROCESSOR_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(CustomType<?> source) {
			ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
			if(source == null || source.getClsName() == null) {
				apiIdNameObject.id = "DEFAULT_PROCESSOR";
				apiIdNameObject.name = Messages.ApiModelMapper_Default;
			} else {
				apiIdNameObject.id = source.getClsName();
				apiIdNameObject.name = CustomTypeManager.getReadableText(source);
			}
			return apiIdNameObject;			
		}
	};
	
	/**
	 * Wraps PERSISTABLE_CONVERTER_IMPL as an AbstractConverter so it can be passed to
	 * addConverter. The field is read only when convert runs, after class initialisation, so its
	 * later declaration does not leave it null here.
	 */
	public final static AbstractConverter<IPersistable, ApiIdNameObject> PERSISTABLE_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(IPersistable source) {
			return PERSISTABLE_CONVERTER_IMPL.convert(source);
		}
	};
	
	/**
	 * The name comes from getName() and the id from getId().toString(), so a non-null persistable
	 * needs a non-null id.
	 */
	public final static Converters.Converter<IPersistable, ApiIdNameObject> PERSISTABLE_CONVERTER_IMPL = source -> {
		if (source == null)
			return null;
		ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
		apiIdNameObject.id = source.getId().toString();
		apiIdNameObject.name = source.getName();
		return apiIdNameObject;
	};
	
	public final static AbstractConverter<List<Variation<?>>, List<ApiVariation>> VARIATION_CONVERTER = new AbstractConverter<>() {

		@Override
		protected List<ApiVariation> convert(List<Variation<?>> source) {
			return VariationMapper.mapToView(source);
		}
		
	};
	/**
	 * Precondition: the variation's variator must be a ScenarioVariator, or the cast throws
	 * ClassCastException. The result lists the ids of its values in stream order.
	 */
	@SuppressWarnings("unchecked")
	public final static AbstractConverter<Variation<?>, List<Long>> COMPARISON_CONVERTER = new AbstractConverter<>() {

		@Override
		protected List<Long> convert(Variation<?> source) {
			ScenarioVariator variator = (ScenarioVariator) source.getVariator();
			return variator.getValues().stream()
					       .map(SimpleEntity::getId)
					       .collect(Collectors.toList());
		}
		
	};
	
	/**
	 * Each element goes through PERSISTABLE_CONVERTER_TO_STRING_IMPL, so names come from
	 * toString() rather than getName(). A null element becomes a null entry, and the returned list
	 * is unmodifiable.
	 */
	public final static AbstractConverter<List<? extends IPersistable>, List<ApiIdNameObject>> PERSISTABLE_LIST_CONVERTER = new AbstractConverter<>() {
		
		@Override
		protected List<ApiIdNameObject> convert(List<? extends IPersistable> source) {
			return source.stream().map(PERSISTABLE_CONVERTER_TO_STRING_IMPL::convert).toList();
		}
		
	};
	
	public final static AbstractConverter<IPersistable, ApiIdNameObject> PERSISTABLE_CONVERTER_TO_STRING = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(IPersistable source) {
			return PERSISTABLE_CONVERTER_TO_STRING_IMPL.convert(source);
		}
	};
	
	/**
	 * Same as PERSISTABLE_CONVERTER_IMPL, except that the name is the object's toString().
	 */
	public final static Converters.Converter<IPersistable, ApiIdNameObject> PERSISTABLE_CONVERTER_TO_STRING_IMPL = source -> {
		if (source == null)
			return null;
		ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
		apiIdNameObject.id = source.getId().toString();
		apiIdNameObject.name = source.toString();
		return apiIdNameObject;
	};
	
	/**
	 * The id is the constant's name(), which is fixed, while the name is toString(), which an enum
	 * may override for display; without such an override both fields are equal.
	 */
	public final static AbstractConverter<Enum, ApiIdNameObject> ENUM_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(Enum source) {
			if (source == null)
				return null;
			ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
			apiIdNameObject.id = source.name();
			apiIdNameObject.name = source.toString();
			return apiIdNameObject;
		}
	};
	
	/**
	 * Alongside name() as the id and getName() as the name, data carries the mode's getData().
	 */
	public final static AbstractConverter<CalculationMode, ApiIdNameDataObject> CALC_MODE_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameDataObject convert(CalculationMode source) {
			if (source == null)
				return null;
			ApiIdNameDataObject apiIdNamedataObject = new ApiIdNameDataObject();
			apiIdNamedataObject.id = source.name();
			apiIdNamedataObject.name = source.getName();
			apiIdNamedataObject.data = source.getData();
			return apiIdNamedataObject;
		}
	};
	
	/**
	 * Returns the richer ApiIdNameDataObject under the ApiIdNameObject type. Its data is an
	 * immutable one-entry map whose key removed holds isRemoved().
	 */
	public final static AbstractConverter<CtsResultForCalcPreferences, ApiIdNameObject> RESULT_FOR_CALC_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(CtsResultForCalcPreferences source) {
			if (source == null)
				return null;
			ApiIdNameDataObject apiIdNamedataObject = new ApiIdNameDataObject();
			apiIdNamedataObject.id = String.valueOf(source.getNoResultId());
			apiIdNamedataObject.name = source.getNoResultName();
			apiIdNamedataObject.data = Map.of("removed", source.isRemoved());
			return apiIdNamedataObject;
		}
	};
	
	/**
	 * The unit string serves as both id and name.
	 */
	public final static AbstractConverter<String, ApiIdNameObject> RESULT_FOR_CALC_UNIT_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(String source) {
			if (source == null)
				return null;
			
			return new ApiIdNameObject(source, source);
		}
	};
	
	/**
	 * Both fields are the object's toString().
	 */
	public final static AbstractConverter<Object, ApiIdNameObject> PLAIN_OBJECT_CONVERTER = new AbstractConverter<>() {
		@Override
		protected ApiIdNameObject convert(Object source) {
			if (source == null)
				return null;
			ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
			apiIdNameObject.id = source.toString();
			apiIdNameObject.name = source.toString();
			return apiIdNameObject;
		}
	};
	
	/**
	 * All mapping setup happens here, so each instance is fully configured and validated before
	 * its first use.
	 */
	public ApiModelMapper() {
		configure();
	}

	/**
	 * Order matters: includeBase looks up the TypeMap for the given source and destination pair
	 * and fails if that pair is not registered yet, so each base mapping must be added before the
	 * mappers that build on it.
	 */
	private void configure() {
		addMappings(new ScenarioToApiMapper());
		
		// Map RunConfigurations
		TypeMap<IExperimentData, ApiBasicRunConfiguration> basicRCTypeMap = addMappings(new BasicRunConfigurationToApiMapper());
		// Every ExperimentType's run configuration class is included, so mapping any of those
		// subclasses to ApiBasicRunConfiguration reuses this one TypeMap instead of an implicit
		// one.
		Arrays.stream(ExperimentType.values()).forEach(t -> basicRCTypeMap.include(t.getRcClass(), ApiBasicRunConfiguration.class));
		
		addMappings(new ARCToApiMapper()).includeBase(IExperimentData.class, ApiBasicRunConfiguration.class);
		addMappings(new AGFARCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new GFARCToApiMapper()).includeBase(AGFAData.class, ApiAGFARunConfiguration.class);
		addMappings(new GFAWithRoadsRCToApiMapper()).includeBase(AGFAData.class, ApiAGFARunConfiguration.class);
		addMappings(new NORCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		// Besides its base, this TypeMap is also used for TransportOptimizationExperimentData
		// sources mapped to ApiTORC; the next mapper builds on the
		// ATransportOptimizationExperimentData to ApiTORC pair, which must already exist.
		addMappings(new TORCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class).include(TransportOptimizationExperimentData.class, ApiTORC.class);
		addMappings(new CTORCToApiMapper()).includeBase(ATransportOptimizationExperimentData.class, ApiTORC.class);
		addMappings(new VariationRCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new ComparisonRCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new RARCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new SSRCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new CTSRCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new CustomRCToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
	
		// RC Dashboards
		TypeMap<IExperimentData, ApiRCDashboard> rcDashboardTypeMap = addMappings(new RCDashboardToApiMapper()).includeBase(IExperimentData.class, ApiBasicRunConfiguration.class);
		Arrays.stream(ExperimentType.values()).forEach(t -> rcDashboardTypeMap.include(t.getRcClass(), ApiRCDashboard.class));
		addMappings(new DashboardPageToApiMapper());
		addMappings(new ChartToApiMapper());
		addMappings(new SimulationRcToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		addMappings(new LastMileOptimizationRcToApiMapper()).includeBase(IExperimentData.class, ApiARunConfiguration.class);
		
		// Map Runs
		TypeMap<IExperimentRun, ApiBasicRun> basicRunTypeMap = addMappings( new BasicRunToApiMapper());
		// Runs follow the same scheme, using each ExperimentType's run class.
		Arrays.stream(ExperimentType.values()).forEach(t -> basicRunTypeMap.include(t.getRunClass(), ApiBasicRun.class));
		
		// Table Configurations and Data
		addMappings(new PersistableTableDataToApiMapper());
		addMappings(new PersistableTableDataExtendedToApiMapper());
		addMappings(new PersistableColumnDataToApiMapper());
		
		// Converters
		addConverter(UUID_TO_STRING);
		addConverter(STRING_TO_UUID);
		addConverter(LOCAL_DATE_TIME_TO_STRING);
		addConverter(STRING_TO_LOCAL_DATE_TIME);

		addConverter(CUSTOM_TYPE_CONVERTER);
		addConverter(PERSISTABLE_CONVERTER);

		// Icons
		addMappings(new IconToApiMapper());
		
		// validate() throws a ValidationException if any registered TypeMap leaves destination
		// properties unmapped, so a new API field without a source fails at construction.
		validate();
	}
	@Override
	public <D> D map(Object source, Class<D> destinationType) {
		// ModelMapper rejects a null source with an exception; returning null here lets callers
		// map optional values without checking first.
		if(source == null) return null;
		return super.map(source, destinationType);
	}
}
