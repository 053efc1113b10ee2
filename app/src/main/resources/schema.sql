-- What the program keeps in PostgreSQL beside its entities (EclipseLink creates those before this
-- script runs). Every statement is idempotent, so a second start keeps the data. Statements end
-- with ^; (spring.sql.init.separator).

-- Java data migrations that have run (business.migration).
CREATE TABLE IF NOT EXISTS java_migrations (
	migration_id text PRIMARY KEY,
	status text NOT NULL,
	date timestamptz NOT NULL DEFAULT now()
)^;

-- Statistic values of result containers (StatisticsRepository).
CREATE TABLE IF NOT EXISTS st_values (
	container_id bigint NOT NULL,
	stat text NOT NULL,
	key_values text[],
	dtype text NOT NULL,
	value float8,
	values float8[]
)^;
CREATE INDEX IF NOT EXISTS st_values_container_stat ON st_values (container_id, stat)^;

-- The route cache (gis.RouteRepository): one route per pair of quantized coordinates, its
-- simplified geometries and its bounding-box chunks.
CREATE TABLE IF NOT EXISTS gis_route (
	route_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
	from_cords bigint NOT NULL,
	to_cords bigint NOT NULL,
	distance float8 NOT NULL,
	distance_type int NOT NULL,
	geometry bytea,
	UNIQUE (from_cords, to_cords)
)^;
CREATE TABLE IF NOT EXISTS gis_route_simplification (
	route_id bigint NOT NULL REFERENCES gis_route (route_id) ON DELETE CASCADE,
	simplification_level smallint NOT NULL,
	geometry bytea,
	UNIQUE (route_id, simplification_level)
)^;
CREATE TABLE IF NOT EXISTS gis_route_chunk (
	route_id bigint NOT NULL REFERENCES gis_route (route_id) ON DELETE CASCADE,
	chunk_id bigint NOT NULL,
	min_lon float8 NOT NULL,
	min_lat float8 NOT NULL,
	max_lon float8 NOT NULL,
	max_lat float8 NOT NULL,
	UNIQUE (route_id, chunk_id)
)^;

-- Whether a facility of any scenario of the project shows the icon (called through the driver's
-- call escape).
CREATE OR REPLACE FUNCTION is_icon_used(project bigint, icon bigint, OUT used boolean) AS $$
BEGIN
	SELECT EXISTS (
		SELECT 1 FROM afacilitydata f JOIN scenario s ON s.id = f.scenario_id
		WHERE s.projectid = project AND f.icon_id = icon)
	INTO used;
END;
$$ LANGUAGE plpgsql^;

-- The compare value of a KPI metric for a run configuration and iteration: the stored row when
-- there is one, else a new row with the given values (its id from EclipseLink's sequence table).
CREATE OR REPLACE FUNCTION insert_or_get_kpimetriccompare(rc_id bigint, parent_metric_id bigint,
		metric_value float8, value_unit text, percentage_difference float8, iteration_id bigint,
		iteration_description text) RETURNS SETOF kpimetriccompare AS $$
DECLARE
	new_id bigint;
BEGIN
	RETURN QUERY SELECT * FROM kpimetriccompare c
		WHERE c.rcid = rc_id AND c.parentmetric_id = parent_metric_id
			AND c.iterationid IS NOT DISTINCT FROM iteration_id;
	IF NOT FOUND THEN
		UPDATE sequence SET seq_count = seq_count + 1 WHERE seq_name = 'SEQ_GEN' RETURNING seq_count INTO new_id;
		INSERT INTO kpimetriccompare (id, rcid, parentmetric_id, value, unit, percentagedifference,
				iterationid, iterationdescription, conversionfailed)
			VALUES (new_id, rc_id, parent_metric_id, metric_value, value_unit, percentage_difference,
				iteration_id, iteration_description, false);
		RETURN QUERY SELECT * FROM kpimetriccompare c WHERE c.id = new_id;
	END IF;
END;
$$ LANGUAGE plpgsql^;

-- The units of the scenario's project that are not system units.
CREATE OR REPLACE FUNCTION get_all_scenario_non_system_project_units(scenario_id bigint)
		RETURNS SETOF measurementunit AS $$
	SELECT u.* FROM measurementunit u JOIN scenario s ON s.projectid = u.projectid
	WHERE s.id = scenario_id AND u.dtype = 'ProjectUnit' AND NOT coalesce(u.system, false)
$$ LANGUAGE sql^;

-- Whether rows of the custom tables name a product that has no conversion factor (is not among
-- the given products).
CREATE OR REPLACE FUNCTION has_stale_products(products bigint[], custom_tables bigint[], OUT stale boolean) AS $$
BEGIN
	SELECT EXISTS (
		SELECT 1 FROM customtabledatarowentity e
		WHERE e.table_id = ANY (custom_tables) AND e.productid IS NOT NULL
			AND NOT (e.productid = ANY (products)))
	INTO stale;
END;
$$ LANGUAGE plpgsql^;

-- A text as a number: the number when the text is one, else null (or 0).
CREATE OR REPLACE FUNCTION cast_value_to_numeric_or_null(v text) RETURNS numeric AS $$
	SELECT CASE WHEN btrim(v) ~ '^[-+]?([0-9]+(\.[0-9]*)?|\.[0-9]+)([eE][-+]?[0-9]+)?$'
		THEN btrim(v)::numeric END
$$ LANGUAGE sql IMMUTABLE^;

CREATE OR REPLACE FUNCTION cast_value_to_numeric(v text) RETURNS numeric AS $$
	SELECT coalesce(cast_value_to_numeric_or_null(v), 0)
$$ LANGUAGE sql IMMUTABLE^;

-- A text as a timestamp; null when it is none.
CREATE OR REPLACE FUNCTION cast_value_to_timestamp(v text) RETURNS timestamp AS $$
BEGIN
	RETURN v::timestamp;
EXCEPTION WHEN others THEN
	RETURN NULL;
END;
$$ LANGUAGE plpgsql IMMUTABLE^;

CREATE OR REPLACE FUNCTION cast_any_value_to_timestamp(v anyelement) RETURNS timestamp AS $$
	SELECT cast_value_to_timestamp(v::text)
$$ LANGUAGE sql IMMUTABLE^;

-- Compares a time, truncated to the unit, with a time by the operator (=, <, >, <=, >=).
CREATE OR REPLACE FUNCTION compare_times(t text, other time, op text, unit text) RETURNS boolean AS $$
	SELECT CASE op
		WHEN '<' THEN date_trunc(unit, t::time::interval) < other::interval
		WHEN '>' THEN date_trunc(unit, t::time::interval) > other::interval
		WHEN '<=' THEN date_trunc(unit, t::time::interval) <= other::interval
		WHEN '>=' THEN date_trunc(unit, t::time::interval) >= other::interval
		ELSE date_trunc(unit, t::time::interval) = other::interval END
$$ LANGUAGE sql IMMUTABLE^;

-- Sort keys of a text: its text part (digits removed) and its first number, so "Site 10" sorts
-- after "Site 9".
CREATE OR REPLACE FUNCTION requireTextFromString(v text) RETURNS text AS $$
	SELECT lower(regexp_replace(coalesce(v, ''), '[0-9]+', '', 'g'))
$$ LANGUAGE sql IMMUTABLE^;

CREATE OR REPLACE FUNCTION requireNumberFromString(v text) RETURNS numeric AS $$
	SELECT (substring(coalesce(v, '') FROM '[0-9]+'))::numeric
$$ LANGUAGE sql IMMUTABLE^;

-- The entity tables hold no foreign keys (PostgreSQLFunctionsPlatform): the program deletes scenario
-- objects class by class in no order of their references. A database made by an earlier start
-- still has the ones EclipseLink added then; they are dropped (the route tables keep theirs).
DO $$
DECLARE
	c record;
BEGIN
	FOR c IN SELECT conrelid::regclass AS tab, conname FROM pg_constraint
			WHERE contype = 'f' AND connamespace = current_schema()::regnamespace
				AND conrelid NOT IN ('gis_route_simplification'::regclass, 'gis_route_chunk'::regclass) LOOP
		EXECUTE format('ALTER TABLE %s DROP CONSTRAINT %I', c.tab, c.conname);
	END LOOP;
END;
$$^;
