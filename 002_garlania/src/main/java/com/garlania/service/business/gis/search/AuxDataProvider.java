/*
 * Reads city and country reference rows through the JDBC template injected under the
 * sqliteNamedParameterJdbcTemplate qualifier. City queries start from a fixed SELECT joining
 * cities to countryInfo, to which callers append WHERE and ORDER BY clauses; static row mappers
 * turn rows into City and Country objects. A static instance, set in init after Spring builds the
 * bean, lets code outside injection reach it.
 */
package com.garlania.service.business.gis.search;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AuxDataProvider {

    /**
     * Holds the bean last passed through init; null until Spring has constructed and initialised
     * one.
     */
    private static AuxDataProvider instance;

    /**
     * Base city query with no WHERE clause; both getCities methods and getCitiesInArea build on
     * it.
     */
    private static final String GET_CITIES =
            "select ci.ISO                  as iso," +
            "        ci.ISO3                 as iso3," +
            "        c.name," +
            "        ci.Country              as country," +
            "        c.region                as region," +
            "        c.latitude," +
            "        c.longitude," +
            "        c.population            as population" +
            " from cities c" +
            "          join countryInfo ci on c.countrycode = ci.ISO ";

    /**
     * The extra join keeps, for each name, only rows whose population equals that name's largest;
     * cities tied at that maximum still yield several rows.
     */
    private static final String GET_CITIES_UNIQUE_CITIES_NAMES =
            "select ci.ISO                  as iso," +
            "        ci.ISO3                 as iso3," +
            "        c.name," +
            "        ci.Country              as country," +
            "        c.region                as region," +
            "        c.latitude," +
            "        c.longitude," +
            "        c.population            as population" +
            " from cities c" +
            "          join countryInfo ci on c.countrycode = ci.ISO " +
            " join (select name, max(population) as max_population from cities group by name) c2" +
            " on c.name = c2.name and c.population = c2.max_population";

    private static final String GET_COUNTRIES =
            "select iso," +
            "        ISO3                   as iso3," +
            "        Country                as country" +
            " from countryInfo";

    /**
     * The country columns build a nested Country for every row, so two cities of one country hold
     * separate Country objects.
     */
    private static final RowMapper<City> CITY_ROW_MAPPER = (resultSet, rowNum) ->
            City.builder()
                    .name(resultSet.getString("name"))
                    .country(Country.builder().name(resultSet.getString("country")).iso(resultSet.getString("iso")).iso3(resultSet.getString("iso3")).build())
                    .region(resultSet.getString("region"))
                    .lat(resultSet.getDouble("latitude"))
                    .lon(resultSet.getDouble("longitude"))
                    .region(resultSet.getString("region"))
                    .population(resultSet.getInt("population"))
                    .build();

    private static final RowMapper<Country> COUNTRY_ROW_MAPPER = (resultSet, rowNum) ->
            Country.builder()
                    .name(resultSet.getString("country"))
                    .iso(resultSet.getString("iso"))
                    .iso3(resultSet.getString("iso3"))
                    .build();

    private final NamedParameterJdbcTemplate sqliteNamedParameterJdbcTemplate;

    public AuxDataProvider(@Qualifier("sqliteNamedParameterJdbcTemplate") NamedParameterJdbcTemplate sqliteNamedParameterJdbcTemplate) {
        this.sqliteNamedParameterJdbcTemplate = sqliteNamedParameterJdbcTemplate;
    }

    @PostConstruct
    private void init() {
        instance = this;
    }

    /**
     * Returns null if called before init has run.
     */
    @Deprecated
    public static AuxDataProvider getInstance() {
        return instance;
    }

    /**
     * Country codes are compared with ci.ISO3, so three-letter codes match; a null or empty list
     * drops that condition. minPopulation must not be null, since Collectors.toMap throws
     * NullPointerException on a null value.
     */
    public List<City> getCities(@Nullable List<String> countryCodes, Integer minPopulation, boolean uniqueCitiesNames) {
        boolean hasCountryFilter = Objects.nonNull(countryCodes) && countryCodes.size() > 0;

        // WHERE text and parameter map come from parallel streams where an unused country term is
        // null and filtered out, keeping placeholders and parameters in step. Example:
        // countryCodes [DEU], minPopulation 1000 gives "where ci.ISO3 in (:countryCodes) AND
        // c.population >= :minPopulation order by c.population desc", and the template expands the
        // list into one placeholder per element.
        return sqliteNamedParameterJdbcTemplate.query(
                String.format(
                        "%s where %s order by c.population desc",
                        uniqueCitiesNames ? GET_CITIES_UNIQUE_CITIES_NAMES : GET_CITIES,
                        Stream.of(
                                        hasCountryFilter ? "ci.ISO3 in (:countryCodes)" : null,
                                        "c.population >= :minPopulation")
                                .filter(Objects::nonNull)
                                .collect(Collectors.joining(" AND "))
                ),
                Stream.of(
                                hasCountryFilter ? Map.entry("countryCodes", countryCodes) : null,
                                Map.entry("minPopulation", minPopulation))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                CITY_ROW_MAPPER
        );
    }

    /**
     * All countryInfo rows, with no filter or ordering.
     */
    public List<Country> getCountries() {
        return sqliteNamedParameterJdbcTemplate.query(GET_COUNTRIES, COUNTRY_ROW_MAPPER);
    }

    /**
     * Every joined city row without filter or ORDER BY, so row order is left to the database.
     */
    public List<City> getCities() {
        return sqliteNamedParameterJdbcTemplate.query(GET_CITIES, CITY_ROW_MAPPER);
    }

    /**
     * All bounds are inclusive and compared as given, so each minimum must not exceed its maximum
     * for any row to match. Example: latitude 40 to 50, longitude -5 to 10, minPopulation 50000
     * returns cities in that box with at least 50000 people.
     */
    public List<City> getCitiesInArea(double minLat, double maxLat, double minLon, double maxLon, int minPopulation) {
        String query = GET_CITIES + " where c.latitude >= :minLat" +
                "   and c.latitude <= :maxLat" +
                "   and c.longitude >= :minLon" +
                "   and c.longitude <= :maxLon" +
                "   and c.population >= :minPopulation";

        return sqliteNamedParameterJdbcTemplate.query(
                query,
                new MapSqlParameterSource("minLat", minLat)
                        .addValue("maxLat", maxLat)
                        .addValue("minLon", minLon)
                        .addValue("maxLon", maxLon)
                        .addValue("minPopulation", minPopulation),
                CITY_ROW_MAPPER
        );
    }


}
