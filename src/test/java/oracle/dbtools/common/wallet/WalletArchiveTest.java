/*
 * Writes a zip in memory that holds only a cwallet.sso entry made from an empty Wallet, then reads
 * it with WalletArchive.read. It then rebuilds the archive through modify with a service alias and
 * a password. The rebuilt archive must return that alias, and for the service it must give the
 * default user name and the given password.
 */
package oracle.dbtools.common.wallet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A cloud wallet archive read, changed and read back.
 */
class WalletArchiveTest {

    @Test
    void anArchiveWithoutDbtoolsPropertiesCanBeModified() throws Exception {
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("cwallet.sso"));
            // Only the wallet entry is written, so the archive read back has no service alias.
            Wallet.builder().build().write(out);
        }
        final WalletArchive read = WalletArchive.read(new ByteArrayInputStream(zip.toByteArray()));
        assertNull(read.serviceAlias());
        // modify starts a builder from the archive that was read; no user is set, so the service
        // is expected to get DEFAULT_USER_NAME.
        final WalletArchive archive = read.modify().serviceAlias("db_low").password("secret".toCharArray()).build();

        assertEquals("db_low", archive.serviceAlias());
        assertEquals(WalletArchive.DEFAULT_USER_NAME, archive.getService("db_low").user());
        assertArrayEquals("secret".toCharArray(), archive.getService("db_low").password());
    }
}
