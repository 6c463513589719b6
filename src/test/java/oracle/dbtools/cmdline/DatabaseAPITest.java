/*
 * Starts one server for the class after an interactive install answered on standard input, with
 * database.api.enabled on a pool connecting as ORDS_PUBLIC_USER, and drives the open service
 * broker's catalog and provisioning through it. The remaining tests call the database API's
 * validators and its DBCA job types directly. They assert on BadRequestException messages, which
 * are the texts the broker's 400 responses carry.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.dbapi.dbca.JobRequest;
import oracle.dbtools.dbapi.dbca.JobStatus;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.ParameterValidateHelper;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * The database API's open service broker served by {@code serve} on the stand-in whose product
 * schema {@code install} made, and the rules of the database API's validators.
 */
class DatabaseAPITest {

    @TempDir
    static Path dir;

    static Server server;

    /**
     * Every provisioning request targets this one service instance id.
     */
    static final String INSTANCE = "/ords/openservicebroker/v2/service_instances/i1";

    @BeforeAll
    static void serve() throws Exception {
        Program program = new Program(dir);
        program.options.add("-Doracle.jdbc.standin.dir=" + dir.resolve("db"));
        Path conf = dir.resolve("conf");
        Path params = Files.writeString(dir.resolve("lockdown.properties"), "pdb.disable.lockdown=false\n");
        // The answers feed the prompts in order: host, port, a choice, the service name ORCL, a
        // choice, the public user's password twice, the administrator name, its password twice,
        // and three more choices.
        Program.Run install = program.run("localhost\n1521\n1\nORCL\n1\npubpw\npubpw\nSYS\nsyspw\nsyspw\n2\n5\n2\n", "--config",
                conf.toString(), "install", "--parameterFile", params.toString(), "--logDir", dir.resolve("logs").toString());
        // Checking status 0 before the pool is written stops setup at a failed install, with its
        // error output in the message.
        assertEquals(0, install.status(), install.err());
        Properties settings = new Properties();
        // The pool connects with the password the install gave the public user, and
        // database.api.enabled is what the broker endpoints below depend on.
        settings.putAll(Map.of("db.hostname", "localhost", "db.port", "1521", "db.servicename", "ORCL", "db.username",
                "ORDS_PUBLIC_USER", "db.password", "pubpw", "database.api.enabled", "true"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("databases/default")).resolve("pool.xml"))) {
            settings.storeToXML(out, null);
        }
        server = new Server(program, conf);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Sends a JSON PUT to the instance with no credentials; the tests below get validation errors
     * rather than 401 from it.
     */
    static HttpResponse<String> put(String body) throws Exception {
        return server.send(server.request(INSTANCE, null).header("Content-Type", "application/json")
                .header("Accept", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Wraps the given JSON members as the parameters object of a provisioning body; its plan id
     * shares the leading groups c03a85a4-dc35-c8ef- with the catalog's plan ids.
     */
    static String provisioning(String parameters) {
        return "{\"plan_id\":\"c03a85a4-dc35-c8ef-971e-0\",\"service_id\":\"s\",\"parameters\":{" + parameters + "}}";
    }

    @Test
    void theCatalogAnswersTheServiceAndPlansOfItsTemplateWithIdsOfThePool() throws Exception {
        HttpResponse<String> catalog = server.get("/ords/openservicebroker/v2/catalog", null);
        assertEquals(200, catalog.statusCode(), catalog.body());
        String body = catalog.body();
        // The (?s) flag lets .* cross the line breaks of the pretty-printed JSON, whose "id" :
        // "..." spacing the pattern has to match; the service id ends in twelve hex digits.
        assertTrue(body.contains("\"services\"") && body.matches("(?s).*\"id\" : \"c03a85a4-dc35-db7d-3692-[0-9a-f]{12}\".*"), body);
        // The create-user plan is listed, with an id beginning with its own fixed groups.
        assertTrue(body.contains("\"create-user\"") && body.contains("c03a85a4-dc35-c8ef-e432-"), body);
    }

    @Test
    void provisioningChecksTheUserInTheDatabaseWhoseDbmsAssertTheStandInRefuses() throws Exception {
        // A well-formed user still gets 400. The name passes the format check, and the later check
        // of the user in the database fails on this database; that failure is reported with the
        // same message as a malformed name.
        HttpResponse<String> response = put(provisioning("\"user\":\"scott\",\"password\":\"tiger\",\"grants\":[\"connect\"]"));
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains("The value of parameters.user is not valid."), response.body());
    }

    @Test
    void theBrokerRefusesMissingOrBadParametersWithItsMessages() throws Exception {
        // A missing user and a name with a space each get their own message; a user given as an
        // array is reported against the parameters object as a whole.
        assertTrue(put(provisioning("\"password\":\"tiger\"")).body().contains("The parameter parameters.user is required."));
        assertTrue(put(provisioning("\"user\":\"bad name\",\"password\":\"tiger\"")).body().contains("The value of parameters.user is not valid."));
        assertTrue(put(provisioning("\"user\":[1]")).body().contains("The value of parameters does not have the expected format."));
        // An empty body is a 400 with a message of its own.
        HttpResponse<String> empty = put("");
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body().contains("The request body is empty."), empty.body());
    }

    /**
     * Runs a validation that must throw BadRequestException and checks its message holds the
     * expected text, showing the full message when it does not.
     */
    static void refused(String message, Executable validation) {
        BadRequestException e = assertThrows(BadRequestException.class, validation);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void storageSizesAreUnlimitedOrAWholeNumberWithAnUpperCaseUnit() throws Exception {
        // Valid sizes come back from toString unchanged, both a number with a one-letter unit and
        // UNLIMITED.
        assertEquals("500M", new StorageSize("500M").toString());
        assertEquals("UNLIMITED", new StorageSize("UNLIMITED").toString());
        // A two-letter unit, a space, lower-case unlimited, a fraction and the empty string all
        // fail with the same message.
        for (String size : new String[] { "500MB", "10 G", "unlimited", "1.5G", "" }) {
            refused("A storage size is required", () -> new StorageSize(size));
        }
        // A null storage value passes without an exception; a lower-case unit fails, and the
        // message names the label passed in, here tempSize.
        ParameterValidateHelper.validateStorage(null, "totalSize");
        refused("The value of tempSize is not valid.", () -> ParameterValidateHelper.validateStorage("5m", "tempSize"));
    }

    @Test
    void namesStartWithALetterAndPasswordsHoldNoQuoteSpaceOrLineBreak() throws Exception {
        // The name is kept as given. A leading digit, a hyphen or an empty name is refused, with
        // the second argument used as the label in the message.
        assertEquals("PDB_1", new PDBNameValidator("PDB_1", "pdb_name").toString());
        for (String name : new String[] { "1PDB", "PDB-1", "" }) {
            refused("The value of pdb_name is not valid.", () -> new PDBNameValidator(name, "pdb_name"));
        }
        // A symbol such as # is allowed, and the password comes back as the same chars. A space, a
        // single or double quote, a line break and the empty password are refused.
        assertEquals("s3cret#", new String(new PasswordValidator("s3cret#".toCharArray(), "password").getChars()));
        for (String password : new String[] { "a b", "it's", "say\"", "two\nlines", "" }) {
            refused("The value of password is not valid.", () -> new PasswordValidator(password.toCharArray(), "password"));
        }
    }

    @Test
    void aDbcaJobStatusHoldsItsRequestWithoutThePasswords() throws Exception {
        ObjectMapper mapper = new ObjectMapper(new SimpleFilterProvider());
        JobRequest request = mapper.readValue("{\"operation\":\"CREATE\",\"sys_user_password\":\"syspw\","
                + "\"container_configuration\":{\"pdb_name\":\"PDB1\",\"pdb_admin_password\":\"pdbpw\"}}", JobRequest.class);
        // passwordArguments gathers sys_user_password and the nested pdb_admin_password, in that
        // order.
        assertEquals(List.of("syspw", "pdbpw"), request.passwordArguments());
        // The serialized status keeps the request's other fields, such as the PDB name, but
        // neither password.
        String status = mapper.writeValueAsString(new JobStatus("Create", request, "now", null));
        assertTrue(status.contains("PDB1") && !status.contains("syspw") && !status.contains("pdbpw"), status);
    }

    @Test
    void snapshotModesAreNoneManualOrEveryNumberOfHoursOrMinutesThatFitsAnInteger() throws Exception {
        // Lower-case manual and upper-case EVERY 12 HOURS both pass. An hour count of 99999999999
        // exceeds the int maximum of 2147483647 and is refused, as is every day.
        ParameterValidateHelper.validateMode("manual", "snapshotMode");
        ParameterValidateHelper.validateMode("EVERY 12 HOURS", "snapshotMode");
        refused("The value of snapshotMode is not a valid snapshot mode.", () -> ParameterValidateHelper.validateMode("every 99999999999 hours", "snapshotMode"));
        refused("The value of snapshotMode is not a valid snapshot mode.", () -> ParameterValidateHelper.validateMode("every day", "snapshotMode"));
    }
}
