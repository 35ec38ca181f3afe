/*
 * Drives RegistrationSupport with codes that must all be refused. The constructor reads the user
 * and code from system properties, while the static checks take them as arguments. Each refusal is
 * matched on its exact message, so the tests pin the wording used for a missing, blank, malformed
 * or kill-listed code.
 */
package telvabex.catdv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The licence checks refuse missing, malformed and killed codes, each with its message. */
class RegistrationSupportTest {

    /** An entry of the kill list. */
    private static final String KILLED = "KMT6-MAH2-729D-T8MP-7EXL-BSHN-9M4O";
    /**
     * Eight well-formed groups of four that the server start and the HTML publisher check refuse
     * as not valid.
     */
    private static final String PLACEHOLDER = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
    /** Characters that are no base-36 digits. */
    private static final String MALFORMED = "[[[[-]]]]";

    /**
     * start sets only the properties it is given, so without this a value from one test would
     * still be set in the next, and the missing-code cases would no longer be missing.
     */
    @AfterEach
    void clear() {
        System.clearProperty("reg.user");
        System.clearProperty("reg.code");
    }

    /**
     * assertThrows also accepts subclasses of RuntimeException, and the message must then equal
     * the expected text exactly.
     */
    private static void refused(String message, Executable check) {
        assertEquals(message, assertThrows(RuntimeException.class, check).getMessage());
    }

    /**
     * A null argument leaves its property unset, which is how the missing-user and missing-code
     * cases are built.
     */
    private static RegistrationSupport start(String user, String code) throws Exception {
        if (user != null) System.setProperty("reg.user", user);
        if (code != null) System.setProperty("reg.code", code);
        return new RegistrationSupport(new ArrayList<ClientConnection>(), 'P');
    }

    @Test
    void theServerStartRefusesMissingIncompleteKilledAndInvalidCodes() {
        refused("No registration code specified (missing catdv.properties file?)", () -> start(null, null));
        refused("Incomplete CatDV Server registration code specified", () -> start("Jo Bloggs", null));
        // The kill-list refusal is expected even with the code lowercased and a further group
        // appended.
        refused("Bad reg code", () -> start("Jo Bloggs", KILLED.toLowerCase() + "-ABCD"));
        refused("Server registration code is not valid", () -> start("Jo Bloggs", PLACEHOLDER));
        // Here the parse error itself escapes, rather than a refusal with a fixed message.
        assertThrows(NumberFormatException.class, () -> start("Jo Bloggs", MALFORMED));
    }

    @Test
    void descriptionsNameWhatIsWrongWithACode() {
        assertEquals("Incomplete registration details", RegistrationSupport.getLicenseDescription(true, "Jo", " ", null, null));
        assertEquals("Please Enter a valid registration code", RegistrationSupport.getLicenseDescription(true, "Jo", PLACEHOLDER, null, null));
        // The description of a killed code reads as not valid, where the server start calls it a
        // bad code.
        assertEquals("Server registration code is not valid", RegistrationSupport.getLicenseDescription(false, "Jo", KILLED, null, null));
        // For a malformed code the description carries the exception's text instead of throwing
        // it.
        assertTrue(RegistrationSupport.getLicenseDescription(false, "Jo", MALFORMED, null, null).startsWith("java.lang.NumberFormatException"));
        assertNull(RegistrationSupport.getClientDescription("Jo", null));
        assertEquals("Invalid registration", RegistrationSupport.getClientDescription("Jo", PLACEHOLDER));
        refused("Registration code is not valid", () -> RegistrationSupport.getExpiry(KILLED));
    }

    @Test
    void webPublisherPluginAndValidityChecksRefuseBadCodes() {
        refused("Missing registration code", () -> RegistrationSupport.checkWebClient("Jo", null));
        refused("Registration code is not valid", () -> RegistrationSupport.checkWebClient("Jo", KILLED));
        assertFalse(RegistrationSupport.checkCustomisableWebClient("Jo", PLACEHOLDER));
        refused("Missing registration code", () -> RegistrationSupport.checkHTMLPublisher("Jo", null));
        refused("Server registration code is not valid", () -> RegistrationSupport.checkHTMLPublisher("Jo", PLACEHOLDER));
        assertFalse(RegistrationSupport.anyWebAccess("Jo", PLACEHOLDER, null, KILLED));
        // An empty code is reported as not registered, a different message from the missing code
        // of checkWebClient and checkHTMLPublisher.
        refused("Not registered", () -> RegistrationSupport.checkValid("Jo", ""));
        refused("Registration code is not valid", () -> RegistrationSupport.checkValid("Jo", KILLED));
        // A blank activation code counts as missing, not as invalid.
        refused("Missing activation code", () -> RegistrationSupport.checkPluginLicense("Example Vendor Ltd./Example Plugin", " "));
        refused("Activation code is not valid", () -> RegistrationSupport.checkPluginLicense("Example Vendor Ltd./Example Plugin", "ACTIVATION-CODE-PLACEHOLDER"));
    }
}
