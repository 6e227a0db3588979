CREATE TABLE IF NOT EXISTS t_sch_taskdefine (fid VARCHAR(64) PRIMARY KEY, fappid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_sch_taskdefine_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(16), fname VARCHAR(255));
CREATE UNIQUE INDEX IF NOT EXISTS idx_sch_taskdefine_l ON t_sch_taskdefine_l (fid, flocaleid);

CREATE TABLE IF NOT EXISTS t_sch_job (fid VARCHAR(64) PRIMARY KEY, fstatus CHAR(1), ftaskclassname VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_sch_job_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(16), fname VARCHAR(255));
CREATE UNIQUE INDEX IF NOT EXISTS idx_sch_job_l ON t_sch_job_l (fid, flocaleid);

CREATE TABLE IF NOT EXISTS t_sch_schedule (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(64), fstatus CHAR(1),
    fplan VARCHAR(255), fstarttime TIMESTAMP, fendtime TIMESTAMP, frepeatmode VARCHAR(16), fjob VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_sch_schedule_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(16), fname VARCHAR(255));
CREATE UNIQUE INDEX IF NOT EXISTS idx_sch_schedule_l ON t_sch_schedule_l (fid, flocaleid);

CREATE TABLE IF NOT EXISTS t_sch_script (fid VARCHAR(64) PRIMARY KEY, ftext CLOB);

CREATE TABLE IF NOT EXISTS T_SCH_DEPLOYINFO (FID BIGINT PRIMARY KEY, FFILENAME VARCHAR(255), FEXECTIME TIMESTAMP,
    FSCHID VARCHAR(64), FVERSION VARCHAR(8), FEXPORTTIME TIMESTAMP, FPATH VARCHAR(1024));
