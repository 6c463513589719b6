package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Helps handle config files
 */
public abstract class ConfigFiles
{
	private ConfigFiles()
	{
	}

	public static AssociativeArray<String, String> asArray(Properties props)
	{
		return AssociativeArrays.asArray(props);
	}

	/**
	 * <p>
	 * Attempts to load <code>properties</code> from the given <code>file</code> assuming the file either a regular props file or an xml props file. If <code>file</code> doesn't not exist, no fils
	 * is attempted or read and this call is a noop.
	 * </p>
	 * <p>
	 * This is a synchronized operation.
	 * </p>
	 * 
	 * @param properties
	 *            the instance to populate
	 * @param file
	 *            potential properties config file
	 * @throws IOException
	 *             if there's a problem
	 */
	synchronized public static void load(Properties properties, File file) throws IOException
	{
		// A missing file leaves the properties unchanged rather than failing.
		if (file.exists())
			try (InputStream in = Files.inputStream(file);)
			{
				// The format follows the file name: a .xml suffix selects the XML properties
				// format.
				load(properties, in, isXml(file));
			}
	}

	/**
	 * <p>
	 * Attempts to load <code>properties</code> from the given stream, handling xml when asked to.
	 * </p>
	 * 
	 * @param properties
	 *            the instance to populate
	 * @param in
	 *            potential stream
	 * @param isXml
	 *            should handle data as XML?
	 * @throws IOException
	 *             if there's a problem
	 */
	public static void load(Properties properties, InputStream in, boolean isXml) throws IOException
	{
		if (isXml)
			properties.loadFromXML(in);
		else
			properties.load(new InputStreamReader(in, Text.defaultCharset()));
	}

	synchronized public static void load(Properties properties, Path file) throws IOException
	{
		if (java.nio.file.Files.exists(file))
			try (InputStream in = java.nio.file.Files.newInputStream(file);)
			{
				load(properties, in, isXml(file));
			}
	}

	synchronized public static void save(Properties properties, File file) throws IOException
	{
		// Unlike the Path overload, this one creates the parent folder first.
		Files.createParentFolder(file);
		try (OutputStream out = Files.outputStream(file);)
		{
			// The format follows the file name, matching load: a .xml suffix selects the XML
			// properties format.
			if (isXml(file))
				store(out, properties);
			else
				properties.store(new OutputStreamWriter(out, Text.defaultCharset()), "Saved on " + new Date());
		}
	}

	synchronized public static void save(Properties properties, Path file) throws IOException
	{
		try (OutputStream out = Files.outputStream(file);)
		{
			if (isXml(file))
				store(out, properties);
			else
				properties.store(new OutputStreamWriter(out, Text.defaultCharset()), "Saved on " + new Date());
		}
	}

	public static InputStream toInputStream(Configuration conf) throws IOException
	{
		Properties props = asProperties(conf);
		return toInputStream(props);
	}

	private static Properties asProperties(Configuration conf)
	{
		// SortedProperties gives a stable key order in the written output.
		return new SortedProperties(Maps.asMap(conf));
	}

	public static InputStream toInputStream(Properties properties) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		store(bytes, properties);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static void store(OutputStream out, Properties properties) throws IOException
	{
		// The header comment embeds the current time, so two saves of the same properties never
		// produce identical bytes.
		properties.storeToXML(out, "Saved on " + new Date(), Text.defaultEncoding());
	}

	private static boolean isXml(File file)
	{
		return file.getName().endsWith(".xml");
	}

	private static boolean isXml(Path file)
	{
		String name = file.getFileName().toString();
		return name.endsWith(".xml");
	}
}
