-- The table that MetricAccumulator.writeData deletes a partition's rows from and inserts them into:
-- one row per metric and variant (the all-zero UUID for all variants) of a tenant's environment.
create table session_stats (
    tenant_id uuid,
    environment_id uuid,
    metric_id uuid,
    variant_id uuid,
    partition_key varchar,
    count bigint,
    sum double precision,
    sumsq double precision
);
