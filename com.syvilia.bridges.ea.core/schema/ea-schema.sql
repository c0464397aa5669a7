-- EA model schema in its plainest form: the tables and columns EA Bridge reads or writes.
-- Written for Access (UCanAccess); MSSQLAccess applies it with MEMO as NVARCHAR(MAX).
CREATE TABLE t_package (Package_ID INTEGER PRIMARY KEY, Name VARCHAR(255), Parent_ID INTEGER, ea_guid VARCHAR(40), Notes MEMO, PkgOwner VARCHAR(255), Version VARCHAR(50), TPos INTEGER);
CREATE TABLE t_object (Object_ID INTEGER PRIMARY KEY, Object_Type VARCHAR(255), Name VARCHAR(255), Alias VARCHAR(255), Package_ID INTEGER, ParentID INTEGER, ea_guid VARCHAR(40), Stereotype VARCHAR(255), Note MEMO, Author VARCHAR(255), GenType VARCHAR(50), Abstract CHAR(1), Scope VARCHAR(50), Classifier VARCHAR(50), PDATA1 VARCHAR(255), TPos INTEGER);
CREATE TABLE t_attribute (ID INTEGER PRIMARY KEY, Object_ID INTEGER, Name VARCHAR(255), Type VARCHAR(255), Classifier VARCHAR(50), ea_guid VARCHAR(40), Stereotype VARCHAR(255), Notes MEMO, Pos INTEGER, LowerBound VARCHAR(50), UpperBound VARCHAR(50), [Default] MEMO, Scope VARCHAR(50), IsStatic INTEGER, Const INTEGER);
CREATE TABLE t_operation (OperationID INTEGER PRIMARY KEY, Object_ID INTEGER, Name VARCHAR(255), Type VARCHAR(255), Classifier VARCHAR(50), ea_guid VARCHAR(40), Stereotype VARCHAR(255), Notes MEMO, Pos INTEGER, Scope VARCHAR(50), Abstract CHAR(1), IsStatic CHAR(1));
CREATE TABLE t_operationparams (OperationID INTEGER, Name VARCHAR(255), Type VARCHAR(255), Classifier VARCHAR(50), Pos INTEGER, Kind VARCHAR(12), [Default] MEMO, ea_guid VARCHAR(40), Notes MEMO, StyleEx MEMO);
CREATE TABLE t_connector (Connector_ID INTEGER PRIMARY KEY, Name VARCHAR(255), Direction VARCHAR(50), Connector_Type VARCHAR(50), SubType VARCHAR(50), Start_Object_ID INTEGER, End_Object_ID INTEGER, ea_guid VARCHAR(40), Stereotype VARCHAR(255), Notes MEMO, SourceCard VARCHAR(50), SourceRole VARCHAR(255), SourceRoleNote MEMO, SourceIsAggregate INTEGER, SourceIsNavigable INTEGER, SourceStereotype VARCHAR(255), DestCard VARCHAR(50), DestRole VARCHAR(255), DestRoleNote MEMO, DestIsAggregate INTEGER, DestIsNavigable INTEGER, DestStereotype VARCHAR(255), StyleEx MEMO, PDATA1 VARCHAR(255), PDATA2 MEMO, PDATA3 MEMO, PDATA4 MEMO, PDATA5 MEMO, Top_Start_Label VARCHAR(50), Top_Mid_Label VARCHAR(50), Top_End_Label VARCHAR(50), Btm_Start_Label VARCHAR(50), Btm_Mid_Label VARCHAR(50), Btm_End_Label VARCHAR(50));
CREATE TABLE t_xref (XrefID VARCHAR(255), Name VARCHAR(255), Type VARCHAR(255), Client VARCHAR(255), Supplier VARCHAR(255), Description MEMO);
CREATE TABLE t_attributetag (PropertyID INTEGER PRIMARY KEY, ElementID INTEGER, Property VARCHAR(255), [VALUE] VARCHAR(255), NOTES MEMO, ea_guid VARCHAR(40));
CREATE TABLE t_operationtag (PropertyID INTEGER PRIMARY KEY, ElementID INTEGER, Property VARCHAR(255), [VALUE] VARCHAR(255), NOTES MEMO, ea_guid VARCHAR(40));
CREATE TABLE t_connectortag (PropertyID INTEGER PRIMARY KEY, ElementID INTEGER, Property VARCHAR(255), [VALUE] VARCHAR(255), NOTES MEMO, ea_guid VARCHAR(40));
CREATE TABLE t_objectproperties (PropertyID INTEGER PRIMARY KEY, Object_ID INTEGER, Property VARCHAR(255), [Value] VARCHAR(255), Notes MEMO, ea_guid VARCHAR(40));
CREATE TABLE t_diagram (Diagram_ID INTEGER PRIMARY KEY, Package_ID INTEGER, Diagram_Type VARCHAR(50), Name VARCHAR(255), Author VARCHAR(255), Notes MEMO, ea_guid VARCHAR(40));
CREATE TABLE t_stereotypes (Stereotype VARCHAR(255), AppliesTo VARCHAR(255), Description VARCHAR(255), ea_guid VARCHAR(40));
CREATE TABLE t_authors (AuthorName VARCHAR(255), Roles VARCHAR(255), Notes VARCHAR(255));
CREATE TABLE t_document (DocID VARCHAR(40), DocName VARCHAR(100), ElementID VARCHAR(40), ElementType VARCHAR(50), BinContent MEMO, Author VARCHAR(255));
CREATE TABLE t_glossary (GlossaryID INTEGER PRIMARY KEY, Term VARCHAR(255), Type VARCHAR(255), Meaning MEMO);
CREATE TABLE t_issues (IssueID INTEGER PRIMARY KEY, Issue MEMO, Owner VARCHAR(255), Status VARCHAR(50), Notes MEMO);
CREATE TABLE t_objecteffort (Object_ID INTEGER, Effort VARCHAR(255), EffortType VARCHAR(12), Notes MEMO);
CREATE TABLE t_objectrequires (ReqID INTEGER PRIMARY KEY, Object_ID INTEGER, Requirement VARCHAR(255), Status VARCHAR(50), Notes MEMO);
CREATE TABLE t_script (ScriptID INTEGER PRIMARY KEY, ScriptCategory VARCHAR(100), ScriptName VARCHAR(150), ScriptAuthor VARCHAR(255), Notes MEMO, Script MEMO);
CREATE TABLE t_secuser (UserID VARCHAR(40), UserLogin VARCHAR(255), FirstName VARCHAR(50), Surname VARCHAR(50), Department VARCHAR(50), Password VARCHAR(12));
