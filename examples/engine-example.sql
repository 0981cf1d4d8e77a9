-- Data of examples/EngineExample.java, run through the database stand-in (RUNSCRIPT): tables of
-- geometries in longitude/latitude with their metadata, styles, two themes and a base map.
CREATE TABLE LAND (ID NUMBER PRIMARY KEY, NAME VARCHAR2(32), GEOM MDSYS.SDO_GEOMETRY);
INSERT INTO LAND VALUES (1, 'island', MDSYS.SDO_GEOMETRY(2003, 8307, NULL,
  MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 1), MDSYS.SDO_ORDINATE_ARRAY(1,1, 9,1, 9,8, 5,9, 1,8, 1,1)));
CREATE TABLE RIVERS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(32), GEOM MDSYS.SDO_GEOMETRY);
INSERT INTO RIVERS VALUES (1, 'long river', MDSYS.SDO_GEOMETRY(2002, 8307, NULL,
  MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(2,8, 3,6, 5,5, 6,3, 8,2)));
CREATE TABLE ROADS (ID NUMBER PRIMARY KEY, KIND VARCHAR2(16), GEOM MDSYS.SDO_GEOMETRY);
INSERT INTO ROADS VALUES (1, 'main', MDSYS.SDO_GEOMETRY(2002, 8307, NULL,
  MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(1.5,2, 8.5,7)));
INSERT INTO ROADS VALUES (2, 'track', MDSYS.SDO_GEOMETRY(2002, 8307, NULL,
  MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1), MDSYS.SDO_ORDINATE_ARRAY(2,6, 7,6)));
INSERT INTO USER_SDO_GEOM_METADATA SELECT T, 'GEOM', MDSYS.SDO_DIM_ARRAY(
  MDSYS.SDO_DIM_ELEMENT('X', -180, 180, 0.05), MDSYS.SDO_DIM_ELEMENT('Y', -90, 90, 0.05)), 8307
  FROM (VALUES ('LAND'), ('RIVERS'), ('ROADS')) V(T);
INSERT INTO USER_SDO_STYLES VALUES ('C.LAND', 'COLOR', NULL,
  '<svg width="1in" height="1in"><g class="color" style="stroke:#808040;fill:#e0e0a0"/></svg>', NULL);
INSERT INTO USER_SDO_STYLES VALUES ('L.RIVER', 'LINE', NULL, '<svg width="1in" height="1in">
  <g class="line" style="fill:#3070ff;stroke-width:4"><line class="base"/></g></svg>', NULL);
INSERT INTO USER_SDO_STYLES VALUES ('L.ROAD', 'LINE', NULL, '<svg width="1in" height="1in">
  <g class="line" style="fill:#c00000;stroke-width:3"><line class="base"/></g></svg>', NULL);
INSERT INTO USER_SDO_THEMES VALUES ('LAND', NULL, 'LAND', 'GEOM', '<?xml version="1.0"
  standalone="yes"?><styling_rules><rule><features style="C.LAND"> </features></rule></styling_rules>');
INSERT INTO USER_SDO_THEMES VALUES ('RIVERS', NULL, 'RIVERS', 'GEOM', '<?xml version="1.0"
  standalone="yes"?><styling_rules><rule><features style="L.RIVER"> </features></rule></styling_rules>');
INSERT INTO USER_SDO_MAPS VALUES ('ISLAND', NULL, '<?xml version="1.0" standalone="yes"?>
  <map_definition><theme name="LAND"/><theme name="RIVERS"/></map_definition>');
