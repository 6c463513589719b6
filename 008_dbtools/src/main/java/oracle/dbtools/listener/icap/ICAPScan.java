package oracle.dbtools.listener.icap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.icap.AVResponse;
import oracle.dbtools.icap.AVStatus;
import oracle.dbtools.icap.ICAPClient;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * handle ICAP virus scanning
 * 
 *
 */
public class ICAPScan  {
	private final  Configuration conf;
	private final  Log log;
	
	// content smaller than this is not sent to the scanner
	private static final int MIN_FILE_SIZE = 5;
	
	public ICAPScan(Log log, Configuration conf) {
		this.log = log;
		this.conf = conf;
	}

	/**
	 * scan a stream for viruses. Returns a stream whose content
	 * is identical to the content in input when the file is clean. On virus detection or when the scan is not available
	 * an {@link ICAPException} is raised.
	 * Important this method consume the inputstream.
	 * 
	 * @param content
	 * @return
	 * @throws ICAPException
	 */
	public InputStream scanStream(InputStream content) {
		// Without a server and a parseable port, the content is returned as is and not read.
		if (isVirusEnabled()) {
			InputStream bufferedContent = null;
			// the scanner only handle files
			// for this reason we need to use extra space for buffering
			File buffered = null;
			try {
				buffered = buffer(content);
				// Content under MIN_FILE_SIZE bytes, for example 4 bytes, is not scanned but is
				// still returned from the temporary file.
				if (buffered.length() >= MIN_FILE_SIZE) {
					ICAPClient av = getScanner();
					// The scanner takes a file path, which is why the content is first copied to a
					// temporary file.
					AVResponse response = av.scanfile(buffered.getAbsolutePath());
					switch (response.getStatus()) {
					case CLEAN:
						if (response.getStatus() != AVStatus.CLEAN) {
		        			throw InfectedFileException.fileInfected();
		        		}
						break;
					case INFECTED:
	        			throw InfectedFileException.fileInfected();
					case UNAVAILABLE:
						throw UnavailableException.icapServerUnavailable(response.getError());
					default:
						throw UnavailableException.icapServerUnavailable(response.getError());
					}
				}
				// The caller owns this stream. Closing it deletes the temporary file, which stays
				// on disk until then.
				bufferedContent = new BufferedStream(buffered);			
				return bufferedContent;
			} catch (ICAPException e) {
				// No stream will own the file after a rejection, so it is deleted here before
				// rethrowing.
				delete(buffered);
				throw e;
			} catch (IOException e) {
				log.severe(e);
	            // A failure while buffering or while talking to the scanner is reported as the
	            // service being unavailable.
	            throw UnavailableException.icapServerUnavailable(e);
			}
		}
		return content;
	}
	
	private static void delete(File file) {
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * Read all the content in stream in a temporary file. 
	 * temporary files are deleted after scanning.
	 * 
	 * @param content content read
	 * @return the file containing the bytes read
	 * @throws IOException on failure
	 */
	public File buffer(InputStream  content) throws IOException {
		// the scanner is limited to files not streams then
		// we need to buffer the content
		File tmp = File.createTempFile("virusScanning", ".tmp");
		// The input is drained to its end. The caller must use the returned stream, not the
		// original.
		try (OutputStream out = Files.outputStream(tmp)) {
			StreamCopy.drain(content, out);
		} catch (IOException e) {
			if (tmp != null) {
				log.severe("Error buffering into file named: " + tmp.getAbsolutePath());
			}
			throw  e;
		} 
		return tmp;
	}
	
	private ICAPClient getScanner() {
	    String preview =	this.conf.get(ICAPConstants.ICAP_PREVIEW);
	    // An unset preview defaults to true. Otherwise only "true", in any case, enables it.
	    Boolean sendPreview = preview == null ? true : Boolean.parseBoolean(this.conf.get(ICAPConstants.ICAP_PREVIEW));
	    // A numeric secure port wins and switches on secure mode. With icap.secure.port "11344"
	    // and icap.port "1344", the client connects securely to 11344.
	    ICAPClient.ICAPClientBuilder icapBuilder = new ICAPClient.ICAPClientBuilder(this.conf.get(ICAPConstants.ICAP_SERVER), PrimitiveTypes.isNumeric(this.conf.get(ICAPConstants.ICAP_SECURE_PORT)) ? Integer.parseInt(this.conf.get(ICAPConstants.ICAP_SECURE_PORT)) : Integer.parseInt(this.conf.get(ICAPConstants.ICAP_PORT))).scanPolicy("SCAN").sendPreview(sendPreview).secure(PrimitiveTypes.isNumeric(this.conf.get(ICAPConstants.ICAP_SECURE_PORT)));
	    ICAPClient av = icapBuilder.build();
	    return av;
	}
	
	/**
	 * Needs a non-empty server and at least one port that parses as an integer. An invalid secure
	 * port is logged, but a valid plain port still enables scanning.
	 */
	boolean isVirusEnabled() {
	    boolean isValid = false;
	    if (!NullOrEmpty.nullOrEmpty(this.conf.get(ICAPConstants.ICAP_SERVER))) {
	        if (!NullOrEmpty.nullOrEmpty(this.conf.get(ICAPConstants.ICAP_SECURE_PORT))) {
	            try {
	                Integer.parseInt(this.conf.get(ICAPConstants.ICAP_SECURE_PORT));
	                isValid = true;
	            } catch (NumberFormatException nfe) {
	            	this.log.severe("Invalid secure port number for ICAP scanner (" + ICAPConstants.ICAP_SECURE_PORT + ")");
	            }
	        }
	        if (!NullOrEmpty.nullOrEmpty(this.conf.get(ICAPConstants.ICAP_PORT))) {
	            try {
	                Integer.parseInt(this.conf.get(ICAPConstants.ICAP_PORT));
	                // When both ports are valid, the log notes that the plain port is ignored,
	                // matching getScanner.
	                if (isValid) {
	                	this.log.info("Found "  + ICAPConstants.ICAP_SECURE_PORT + " parameter. Ignoring "+ ICAPConstants.ICAP_PORT);
	                }
	                isValid = true;
	            } catch (NumberFormatException nfe) {
	            	this.log.severe("Invalid port number for ICAP scanner (" + ICAPConstants.ICAP_PORT + ")");
	            }
	        }
	    }
	    return isValid;
	}

 
	// buffer the content to file, this file need to be deleted
    // on close.
    private final static class BufferedStream extends FileInputStream {
    	private final File buffered;
        
        private BufferedStream(File buffered) throws IOException {
			super(buffered);
			this.buffered = buffered;
        }
              
        @Override
        public void close() throws IOException {
            super.close();
            delete(this.buffered);
        }
    }
}
