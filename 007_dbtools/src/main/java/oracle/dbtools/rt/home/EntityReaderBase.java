/*
 * Parses a JSON object from a request body into a tree that holds one entity. read creates the
 * entity through newEntity, then passes each top-level property, by local name, to
 * processProperty, which subclasses implement to fill the entity using the array and string
 * helpers. An IllegalStateException becomes a Bad Request carrying its message, an IOException
 * becomes an internal error, and the token stream is closed in every case.
 */
package oracle.dbtools.rt.home;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeBuilder;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.json.JSONArray;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONNode;
import oracle.dbtools.json.JSONObject;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.json.JSONProperty;
import oracle.dbtools.json.JSONValue;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rt.web.WebException;

public abstract class EntityReaderBase<ST, T extends ST> implements TreeReader<ST> {

	@Override
	public Tree<ST> read(CompoundPrincipal principal, InputStream content) throws IOException {
		TreeBuilder<ST> tree = new TreeBuilder<ST>();
		T entity = newEntity();
		Iterator<JSONToken> json = null;
		try {
			json = JSONParser.read(content);
			// The root must be a JSON object, since it is cast to JSONObject.
			JSONObject root = JSONObject.class.cast(JSONBuilder.build(json));
			for (JSONProperty prop : root.properties()) {
				String name = prop.name().getLocalPart();
				processProperty(principal, entity, name, prop);
			}
		} catch (IllegalStateException e) {
			throw WebException.badRequest(Reason.reason("content", Translatables.notTranslatable(e.getMessage())));
		} catch (IOException e) {
			throw WebException.internalError(e);
		} finally {
			Closeables.close(json);
		}
		// The tree holds the entity as its only node, with no children.
		tree.enter(entity).exit();
		return tree.build();
	}

	protected abstract T newEntity();

	protected abstract void processProperty(CompoundPrincipal principal, T entity, String name, JSONProperty prop);

	/**
	 * Always returns a list. An array yields one converted element per entry, a non-node value
	 * yields one element, and a node that is not an array yields an empty list; for Integer, both
	 * 5 and [5] give [5].
	 */
	protected static <T> Iterable<T> array(JSONProperty prop, Class<T> elementType) {
		List<T> elements = new ArrayList<T>();
		JSONValue<?> value = prop.value();
		if (value.type() == JSONValue.Type.NODE) {
			JSONNode node = (JSONNode) value.value();
			if (node instanceof JSONArray) {
				JSONArray array = (JSONArray) node;
				for (JSONValue<?> element : array.values()) {
					T v = PrimitiveTypes.valueOf(element.value(), elementType);
					elements.add(v);
				}
			}
		} else {
			T v = PrimitiveTypes.valueOf(value.value(), elementType);
			elements.add(v);
		}
		return elements;
	}

	/**
	 * A JSON null gives null; any other value gives its toString, so a number comes back as its
	 * text.
	 */
	protected static String string(JSONProperty prop) {
		Object value = prop.value().value();
		if (value == null) {
			return null;
		}
		return value.toString();
	}
}
