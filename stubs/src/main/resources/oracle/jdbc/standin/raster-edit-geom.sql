-- Stand-in for an Oracle database's GeoRaster and interMedia image types, the edit sessions table
-- and the server-side geometry functions of SDO_GEOM and SDO_UTIL
-- (oracle.jdbc.standin.GeometryFunctions). Run once per H2 database by the jdbc:oracle: driver
-- stand-in, after text-topo-network.sql.

-- SDO_GEORASTER (RASTERTYPE, SPATIALEXTENT, RASTERDATATABLE, RASTERID, METADATA) and ORDIMAGE
-- (SOURCE, ...) values are kept as oracle.sql.STRUCT objects, like SDO_GEOMETRY.
CREATE DOMAIN IF NOT EXISTS MDSYS.SDO_GEORASTER AS JAVA_OBJECT;
CREATE SCHEMA IF NOT EXISTS ORDSYS;
CREATE DOMAIN IF NOT EXISTS ORDSYS.ORDIMAGE AS JAVA_OBJECT;

CREATE TABLE IF NOT EXISTS USER_SDO_EDIT_SESSIONS (
  NAME VARCHAR(32) NOT NULL,
  DESCRIPTION VARCHAR(4000),
  EDITOR VARCHAR(32) NOT NULL,
  AREA MDSYS.SDO_GEOMETRY,
  WORKSPACE VARCHAR(128),
  STATUS VARCHAR(32),
  DEFINITION CLOB,
  PRIMARY KEY (NAME, EDITOR));

CREATE SCHEMA IF NOT EXISTS SDO_GEOM;
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_UNION FOR "oracle.jdbc.standin.GeometryFunctions.union";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_INTERSECTION FOR "oracle.jdbc.standin.GeometryFunctions.intersection";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_DIFFERENCE FOR "oracle.jdbc.standin.GeometryFunctions.difference";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_XOR FOR "oracle.jdbc.standin.GeometryFunctions.xor";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_BUFFER FOR "oracle.jdbc.standin.GeometryFunctions.buffer";
CREATE ALIAS IF NOT EXISTS SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT FOR "oracle.jdbc.standin.GeometryFunctions.validateGeometryWithContext";
CREATE SCHEMA IF NOT EXISTS SDO_UTIL;
CREATE ALIAS IF NOT EXISTS SDO_UTIL.RECTIFY_GEOMETRY FOR "oracle.jdbc.standin.GeometryFunctions.rectifyGeometry";
CREATE ALIAS IF NOT EXISTS SDO_UTIL.REMOVE_DUPLICATE_VERTICES FOR "oracle.jdbc.standin.GeometryFunctions.removeDuplicateVertices";
