package oracle.dbtools.rt.web;

import java.io.InputStream;

import oracle.dbtools.listener.icap.InfectedFileException;

/**
 * The returned stream replaces the original one, which may already have been consumed by the scan.
 */
public interface VirusScanner
{

	/**
	 * 
	 * Scans the input for viruses.
	 * 
	 * @param in the content to scan
	 * @return the content stream to use after scanning
	 * @throws InfectedFileException if a virus was found
	 */
	public abstract InputStream scan(InputStream in) throws InfectedFileException;

}
