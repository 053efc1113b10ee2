-- What the program keeps in PostgreSQL beside its entities (EclipseLink creates those).
-- Every statement is idempotent, so a second start keeps the data. Statements end with ^;
CREATE TABLE IF NOT EXISTS java_migrations (
	migration_id text PRIMARY KEY,
	status text NOT NULL,
	date timestamptz NOT NULL DEFAULT now()
)^;
