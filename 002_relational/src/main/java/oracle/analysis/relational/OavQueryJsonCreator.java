/*
 * Builds a pretty-printed JSON description of one analytic view from an analyzed Schema, centred
 * on the schema's first fact table. getJson calls createJson, which first loads the fact tables.
 * It then fills an OavApex object with producer metadata, three fixed extension settings, one
 * analytic view (hierarchies, measures, joins) and one source entry per schema table, and
 * serializes it with Jackson. The hierarchy, measure and join builders all read factTables.get(0),
 * so they work only after fillFactTables has run. Most owner, table and column names pass through
 * removeUnnecessaryQuotes and then capitalize before they are stored.
 */
package oracle.analysis.relational;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.analysis.oav.OavApex;
import oracle.analysis.oav.OavApexAnalyticView;
import oracle.analysis.oav.OavApexAvExtension;
import oracle.analysis.oav.OavApexAvJson;
import oracle.analysis.oav.OavApexClassification;
import oracle.analysis.oav.OavApexHierLevel;
import oracle.analysis.oav.OavApexHierLevelAttribute;
import oracle.analysis.oav.OavApexHierarchy;
import oracle.analysis.oav.OavApexJoin;
import oracle.analysis.oav.OavApexLevelAttrsDetails;
import oracle.analysis.oav.OavApexLevelsDetails;
import oracle.analysis.oav.OavApexMeasure;
import oracle.analysis.oav.OavApexSource;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;

public class OavQueryJsonCreator {
    
    /**
     * Appended to column names to form attribute names; for example REGION becomes REGION_ATTR,
     * which is then used as the member name, caption, description, key and sort column.
     */
    private static final String ATTR_SUFFIX = "_ATTR";
    private List<String> sourcesTableList;
    /**
     * Names already given to dimension-table hierarchies in the current createHierarchies run;
     * createHierFromDimTable reads it to pick a free numeric suffix.
     */
    private ArrayList<String> usedHierarchyNames;

    private Schema schema;
    /**
     * Replaced wholesale by fillFactTables; only the first element feeds the project name,
     * measures, joins and hierarchies.
     */
    private ArrayList<Table> factTables = new ArrayList<Table>();
    
    private boolean dbArtifactsToUpper = true;   // transform all schema/table/column names to upper-case
    

    public OavQueryJsonCreator(Schema schema) {
        this.schema = schema;

    }
    
    /**
     * Throws when the schema has no fact table, but returns an empty string when Jackson
     * serialization fails, because getJacksonJson logs that error instead of rethrowing it.
     */
    public String getJson(String projectName, String projectCaption, String projectDescription, String projectCode) throws Exception {
        AnalysisLogger.log("Generating JSON:");
        String json = createJson(projectName, projectCaption, projectDescription, projectCode);

        return json;
    }

    private String createJson(String projectName, String projectCaption,
            String projectDescription, String projectCode) throws Exception {
        
        // Must run first: every later builder indexes factTables.get(0).
        fillFactTables();
        
        // Without this guard, factTables.get(0) below would throw IndexOutOfBoundsException.
        if (factTables.size() == 0) {
            throw new Exception("No Fact tables found - can not create JSON");
        }
        String factTable = factTables.get(0).getCleanName();
        // Spaces become underscores, so a fact table "SALES FACT" gives "SALES_FACT" and later the
        // view name AV_SALES_FACT; projectName itself only names the OavApex object.
        String project = factTable.replace(" ", "_");

        OavApex oavApex = new OavApex();
        oavApex.setName(projectName);
        oavApex.setCaption(projectCaption);
        oavApex.setDescription(projectDescription);
        oavApex.setAvjson(createAVJSON());
        oavApex.setProject_code(projectCode);
        oavApex.setAvExtensions(createAvExtensions());
        oavApex.setAnalyticViews(createAnalyticViews(project, projectCaption, projectDescription, projectCode));
        oavApex.setSources(createJsonSources());

        String json = getJacksonJson(oavApex);
        return json;
    }

    /**
     * Catches every exception, so callers receive "" rather than an error when serialization
     * fails.
     */
    protected String getJacksonJson(OavApex oavApex) {
        String json = "";
        try {
            AnalysisLogger.log("Using Jackson serialization");
            ObjectMapper mapper = new ObjectMapper();
            // Alphabetical sorting makes the key order of the output independent of the field
            // order in the Oav classes.
            mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
            json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(oavApex);
        } catch (Exception x) {
            AnalysisLogger.log("Problem with JSON generation: " + x.getMessage());
        }
        return json;
    }

    private void fillFactTables() {
        factTables = schema.getFactTables();
        
    }

    /**
     * Name of a JVM system property, read with System.getProperty despite the ENV prefix; when it
     * is set, createAVJSON leaves the producer version unset.
     */
    protected final String ENV_UNITESTS = "ANALYSIS_UNITESTING";

    private OavApexAvJson createAVJSON() {
        OavApexAvJson avjson = new OavApexAvJson();
        avjson.setJsonversion("2");
        avjson.setProducer("Auto AV");
        // When the property is present, the JSON carries no value from JDBCAnalyzer.getVersion.
        if (System.getProperty(ENV_UNITESTS) == null) {
            avjson.setProducerVersion(JDBCAnalyzer.getVersion(false));
        }
        return avjson;
    }

    /**
     * Builds one entry for every table in the schema, not only the fact tables, each owned by the
     * schema.
     */
    private List<OavApexSource> createJsonSources() {
        List<OavApexSource> sources = new ArrayList<>();
        for (Table table : schema.getTables()) {
            OavApexSource source = new OavApexSource();
            source.setOwner(capitalize(removeUnnecessaryQuotes(schema.getCleanName())));
            source.setSource(capitalize(removeUnnecessaryQuotes(table.getCleanName())));
            sources.add(source);
        }

        return sources;
    }

    private OavApexAnalyticView createAnalyticViews(String project, String projectCaption, String projectDescription, String projectCode) throws Exception {
        OavApexAnalyticView aViews = new OavApexAnalyticView();

        // The view name is derived from the fact table, not from the project name passed to
        // getJson.
        aViews.setAnalyticViewName("AV_" + project);
        aViews.setHierarchies(createHierarchies());
        aViews.setMeasures(createMeasures());
        aViews.setJoins(createJoinList());
                
        return aViews;
    }

    /**
     * Always the same three entries in the same order: aggregate cache and base-table query
     * transform enabled, transparency views disabled.
     */
    private List<OavApexAvExtension> createAvExtensions() {
        List<OavApexAvExtension> extensions = new ArrayList<OavApexAvExtension>();
        
        OavApexAvExtension cache = new OavApexAvExtension();
        OavApexAvExtension rerouteQueries = new OavApexAvExtension();
        OavApexAvExtension transparencyViews = new OavApexAvExtension();
        
        cache.setName("AV_AUTONOMOUS_AGGREGATE_CACHE");
        cache.setValue("ENABLED");
        
        rerouteQueries.setName("AV_BASETABLE_QUERY_TRANSFORM");
        rerouteQueries.setValue("ENABLED");
        
        transparencyViews.setName("AV_TRANSPARENCY_VIEWS");
        transparencyViews.setValue("DISABLED");
        
        extensions.add(cache);
        extensions.add(rerouteQueries);
        extensions.add(transparencyViews);
        
        return extensions;
    }

    private List<OavApexJoin> createJoinList() throws Exception {
        List<OavApexJoin> joinList = new ArrayList<OavApexJoin>();

        Table factTable = factTables.get(0);

        // loop over attributes
        for (Column colInFact : factTable.getColumns()) {

            // Only non-aggregate fact columns that have at least one join column produce a join.
            if (!colInFact.isAggregate() && colInFact.getJoinColumn().size() != 0) {

                OavApexJoin join = new OavApexJoin();

                // The fact source is schema-qualified, for example SH.SALES; it is quote-stripped
                // as one string.
                join.setFactSource(capitalize(removeUnnecessaryQuotes(schema.getCleanName() + "." + factTable.getCleanName())));
                join.setFactKeyColumn(capitalize(removeUnnecessaryQuotes(colInFact.getCleanName())));

                // The first join string is expected as schema.table.column: "SH.PRODUCTS.PROD_ID"
                // gives source "SH.PRODUCTS" and key column "PROD_ID". A string with fewer than
                // three dot-separated parts makes index 2 throw ArrayIndexOutOfBoundsException.
                String hierJoinLongString = (String) colInFact.getJoins().get(0);
                String hierSource = hierJoinLongString.split("\\.")[0] + "." + hierJoinLongString.split("\\.")[1];
                String hierCol = hierJoinLongString.split("\\.")[2];


                join.setHierarchySource(capitalize(removeUnnecessaryQuotes(hierSource)));
                join.setHierarchyKeyColumn(capitalize(removeUnnecessaryQuotes(hierCol)));

                joinList.add(join);
            }
        }
        return joinList;
    }

    /**
     * Examples: "\"SALES\"" becomes SALES, while "\"MY TABLE\"" keeps its quotes because it
     * contains a space.
     */
    private String removeUnnecessaryQuotes(String orig) {
        String clean = orig;
        if (!clean.contains(" ")) { // quotes are only needed for names containing spaces
            clean = clean.replaceAll("\"", "");
        }
        return clean;
    }

    /**
     * Produces one measure per isAggregate column of the first fact table. The measure name keeps
     * its original case, while the source column and source are upper-cased; the owner is
     * upper-cased but not quote-stripped.
     */
    private List<OavApexMeasure> createMeasures() {
        List<OavApexMeasure> measureList = new ArrayList<OavApexMeasure>();

        Table factTable = factTables.get(0);

        // loop over attributes
        for (Column colInFact : factTable.getColumns()) {
            // createHierarchies skips only isRealAggregate columns, so a column that is
            // isAggregate but not isRealAggregate becomes both a measure and a hierarchy.
            if (colInFact.isAggregate()) {
                OavApexMeasure measure = new OavApexMeasure();
                measure.setMeasureName(removeUnnecessaryQuotes(colInFact.getCleanName()));
                measure.setSourceColumn(capitalize(removeUnnecessaryQuotes(colInFact.getCleanName())));
                measure.setOwner(capitalize(schema.getCleanName()));
                measure.setSource(capitalize(removeUnnecessaryQuotes(factTable.getCleanName())));
                addClassificationToMeasure(measure, colInFact);
                measureList.add(measure);
            }
        }

        return measureList;
    }

    /**
     * With dbArtifactsToUpper true, "Sales" becomes "SALES"; toUpperCase here uses the default
     * locale.
     */
    private String capitalize(String dbArtifact) {
        if (dbArtifactsToUpper) {
            return dbArtifact.toUpperCase();
        } else {
            return dbArtifact;
        }
    }

    /**
     * Creates one hierarchy per fact column not flagged isRealAggregate. A joined column yields a
     * hierarchy on the table of its first join column; any other column yields a single-level
     * hierarchy on the fact table itself. Resetting usedHierarchyNames here means names are
     * de-duplicated only within one call.
     */
    private List<OavApexHierarchy> createHierarchies() {
        List<OavApexHierarchy> hiers = new ArrayList<OavApexHierarchy>();
        
        sourcesTableList = new ArrayList<String>();
        usedHierarchyNames = new ArrayList<String>();
        
        OavApexHierarchy newHier = null;
        Table dimTable;
        Table factTable = factTables.get(0);
        for (Column colInFact : factTable.getColumns()) {
            if (colInFact.isRealAggregate()) {
                continue;
            }
            if (colInFact.isJoin()) {
                // Only the first join column decides the dimension table; any further join columns
                // are ignored.
                dimTable = colInFact.getJoinColumn().get(0).getTable();
                newHier = createHierFromDimTable(colInFact.getJoinColumn(), dimTable);
            } else {
                newHier = createHierFromFactTable(factTable, colInFact);
            }
            hiers.add(newHier);
        }
        return hiers;
    }

    /**
     * Names the hierarchy <column>_IN_<table>_HIER, for example REGION_IN_SALES_HIER. That name is
     * neither capitalized nor recorded in usedHierarchyNames. The single level has exactly one
     * attribute, taken from the fact column itself.
     */
    private OavApexHierarchy createHierFromFactTable(Table factTable, Column colInFact) {
        OavApexHierarchy hier = new OavApexHierarchy();
        
        String hierName = colInFact.getCleanName() + "_IN_" + factTable.getCleanName() + "_HIER";
        
        hier.setHierName(hierName);
        hier.setOwner(capitalize(schema.getCleanName()));
        hier.setSource(capitalize(factTable.getCleanName()));
        
        OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
        hier.setLevelsDetails(levelsDetails);
        List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();
        levelsDetails.setHierLevels(hierLevels);
        
        hier.setLevelsDetails(levelsDetails);
        OavApexHierLevel hierLevel = new OavApexHierLevel();
        hierLevels.add(hierLevel);
        hierLevel.setLevelName(colInFact.getCleanName());
        hierLevel.setMemberNameColumn(colInFact.getCleanName() + ATTR_SUFFIX);
        hierLevel.setMemberCaptionColumn(colInFact.getCleanName() + ATTR_SUFFIX);
        hierLevel.setMemberDescriptionColumn(colInFact.getCleanName() + ATTR_SUFFIX);
        hierLevel.setSkipLevel(false);
        
        List<String> hierColumnList = new ArrayList<String>();
        hierColumnList.add(colInFact.getCleanName() + ATTR_SUFFIX);
        
        hierLevel.setLevelKeyAttribute(hierColumnList);
        hierLevel.setSortColumn(colInFact.getCleanName() + ATTR_SUFFIX);
        
        OavApexLevelAttrsDetails levelAttrsDetails = new OavApexLevelAttrsDetails();
        hierLevel.setLevelAttrsDetails(levelAttrsDetails);
        List<OavApexHierLevelAttribute> hierLevelAttributes = new ArrayList<OavApexHierLevelAttribute>();
        levelAttrsDetails.setHierLevelAttributes(hierLevelAttributes);
        
        OavApexHierLevelAttribute hierLevelAttribute = createLevelAttrDetails(colInFact.getCleanName(), factTable.getCleanName());
        hierLevelAttributes.add(hierLevelAttribute);
        return hier;
    }
    
    /**
     * Names the hierarchy after the dimension table and keys its single level on the first join
     * column. The owner here is not passed through capitalize, unlike the owners set elsewhere.
     */
    private OavApexHierarchy createHierFromDimTable(ArrayList<Column> joinColumn, Table dimTable) {
        
        OavApexHierarchy hier = new OavApexHierarchy();

        Column dimJoinCoumn = joinColumn.get(0);

        String hierName = dimTable.getCleanName();
        int nameSuffix = 2;
        // If two fact columns join to TIMES, the first gets TIMES and the second loops once to
        // TIMES_2; a third would get TIMES_3.
        while (usedHierarchyNames.contains(hierName)) {
            hierName = dimTable.getCleanName() + "_" + nameSuffix++;
        }
        usedHierarchyNames.add(hierName);
        
        hier.setOwner(schema.getCleanName());
        hier.setSource(capitalize(dimTable.getCleanName()));
        hier.setHierName(hierName);
        

        OavApexLevelsDetails levelsDetails = new OavApexLevelsDetails();
        hier.setLevelsDetails(levelsDetails);
        List<OavApexHierLevel> hierLevels = new ArrayList<OavApexHierLevel>();
        levelsDetails.setHierLevels(hierLevels);
        
        hier.setLevelsDetails(levelsDetails);
        OavApexHierLevel hierLevel = new OavApexHierLevel();
        hierLevels.add(hierLevel);
        hierLevel.setLevelName(dimJoinCoumn.getCleanName());
        hierLevel.setMemberNameColumn(dimJoinCoumn.getCleanName() + ATTR_SUFFIX);
        hierLevel.setMemberCaptionColumn(dimJoinCoumn.getCleanName() + ATTR_SUFFIX);
        hierLevel.setMemberDescriptionColumn(dimJoinCoumn.getCleanName() + ATTR_SUFFIX);
        hierLevel.setSkipLevel(false);
        
        List<String> hierColumnList = new ArrayList<String>();
        hierColumnList.add(dimJoinCoumn.getCleanName() + ATTR_SUFFIX);
        
        hierLevel.setLevelKeyAttribute(hierColumnList);
        hierLevel.setSortColumn(dimJoinCoumn.getCleanName() + ATTR_SUFFIX);
        
        OavApexLevelAttrsDetails levelAttrsDetails = new OavApexLevelAttrsDetails();
        hierLevel.setLevelAttrsDetails(levelAttrsDetails);
        List<OavApexHierLevelAttribute> hierLevelAttributes = new ArrayList<OavApexHierLevelAttribute>();
        levelAttrsDetails.setHierLevelAttributes(hierLevelAttributes);
        
        // Every dimension-table column, including the join key, becomes a level attribute named
        // <column>_ATTR.
        for (Column dimCol : dimTable.getColumns()) {
            OavApexHierLevelAttribute hierLevelAttribute = createLevelAttrDetails(dimCol.getCleanName(), dimTable.getCleanName());
            hierLevelAttributes.add(hierLevelAttribute);
        }
        return hier;
    }

    /**
     * The attribute name keeps its original case, while the source column, owner and source are
     * capitalized.
     */
    private OavApexHierLevelAttribute createLevelAttrDetails(String colName, String tableName) {
        OavApexHierLevelAttribute hierLevelAttribute = new OavApexHierLevelAttribute();
        hierLevelAttribute.setAttrName(colName + ATTR_SUFFIX);
        // Must come after setAttrName, because the classifications copy getAttrName; called
        // earlier, they would receive a null value.
        addClassificationToLevelAttribute(hierLevelAttribute);
        hierLevelAttribute.setSourceColumn(capitalize(colName));
        hierLevelAttribute.setOwner(capitalize(schema.getCleanName()));
        hierLevelAttribute.setSource(capitalize(tableName));
        return hierLevelAttribute;
    }
    
    /**
     * Caption and description both receive the attribute name, for example REGION_ATTR.
     */
    private void addClassificationToLevelAttribute(OavApexHierLevelAttribute hierLevelAttribute) {
        
        OavApexClassification classification0 = new OavApexClassification(); // with caption name 
        OavApexClassification classification1 = new OavApexClassification();
        
        classification0.setName("CAPTION");
        classification0.setValue(hierLevelAttribute.getAttrName());
        
        classification1.setName("DESCRIPTION");
        classification1.setValue(hierLevelAttribute.getAttrName());
        
        List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
        classifications.add(classification0);
        classifications.add(classification1);
        
        hierLevelAttribute.setClassifications(classifications);    
        
    }

    /**
     * Adds a data-type classification copied from the column type, plus caption and description
     * set to the quote-stripped measure name, in that order.
     */
    private void addClassificationToMeasure(OavApexMeasure measure, Column colInFact) {
        
        OavApexClassification classification0 = new OavApexClassification();
        OavApexClassification classification1 = new OavApexClassification();
        OavApexClassification classification2 = new OavApexClassification();
        
        String measureColumnType = colInFact.getType();
        
        
        classification0.setName("AVX_DATA_TYPE");
        classification0.setValue(measureColumnType);
        
        classification1.setName("CAPTION");
        classification1.setValue(removeUnnecessaryQuotes(measure.getMeasureName()));
        
        classification2.setName("DESCRIPTION");
        classification2.setValue(removeUnnecessaryQuotes(measure.getMeasureName()));
        
        List<OavApexClassification> classifications = new ArrayList<OavApexClassification>();
        
        classifications.add(classification0);
        classifications.add(classification1);
        classifications.add(classification2);
        
        measure.setClassifications(classifications);    
        
    }
}
