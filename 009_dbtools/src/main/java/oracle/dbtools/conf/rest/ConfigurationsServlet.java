/*
 * Serves the whole configuration as one ZIP over GET and takes a ZIP over PUT to update it,
 * handing all the work to the injected ConfigurationSerializer instances. For GET, each serializer
 * writes into one shared ZipBuilder in iteration order. For PUT, one Updater is started per
 * serializer, each ZIP entry is offered to them, and then every Updater is finished.
 */
package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Provides
@Dispatches(@PathTemplate(value="/_/conf", requiresPrivilege="oracle.dbtools.auth.privileges.builtin.Configurations"))
public class ConfigurationsServlet extends HttpServlet {

	@Inject
	ConfigurationsServlet (Iterable<ConfigurationSerializer> serializers) {
		this.serializers = serializers;
	}

	@Override
	protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try (InputStream zip = compressedConfigurations()) {
			response.setContentType("application/zip");
			response.addHeader("Content-Disposition", "attachment; filename=confs.zip");
			OutputStream pw = response.getOutputStream();
			StreamCopy.drain(zip, pw);
			pw.flush();
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}


	@Override
	protected void doPut (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String contentType = request.getContentType();
		// The match is exact, so a header that carries parameters, such as application/zip;
		// charset=binary, is rejected with 415 before any updater is started.
		if (!"application/zip".equals(contentType)) {
			response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}

		// Get an updater from all serializers
		List<ConfigurationSerializer.Updater> updaters = new ArrayList<>();
		for (ConfigurationSerializer serializer : serializers) {
			ConfigurationSerializer.Updater updater = serializer.startUpdate();
			updaters.add(updater);
		}

		// Make sure all updaters are finished.
		try {

			// Read through the ZIP and store all the conf files
			try (ZipInputStream zip = new ZipInputStream(request.getInputStream())) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					InputStream entryContent = Closeables.ignoreClose(zip);
					// Entry names are changed to use forward slashes, so an entry stored as
					// pool\pool.xml reaches the updaters as pool/pool.xml.
					String name = entry.getName().replace('\\', '/');
					// Updaters are tried in serializer order, and the first one that returns true
					// claims the entry. An entry that no updater claims is skipped without any
					// error.
					for (ConfigurationSerializer.Updater updater : updaters) {
						if (updater.storeConfigurationResource(name, entryContent))
							break;
					}
				}
				// Reached only when the whole stream was read without an exception. An empty ZIP
				// still yields 204.
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}

		} finally {
			// Finish the update for all serializers.
			for (ConfigurationSerializer.Updater updater : updaters) {
				// Runs even when reading or storing fails, so every updater in the list is
				// finished exactly once.
				updater.finish();
			}
		}
	}

	
	private InputStream compressedConfigurations () throws IOException {
		ZipBuilder zip = ZipBuilder.builder();
		for (ConfigurationSerializer serializer : serializers) {
			serializer.retrieveConfiguration(zip);
		}
		return zip.build();
	}

	private final Iterable<ConfigurationSerializer> serializers;

	private static final long serialVersionUID = -7132724599226454542L;
	
}
