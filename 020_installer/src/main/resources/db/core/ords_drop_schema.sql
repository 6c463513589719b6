-- Removes the product's users with the metadata schema; dropping the schema drops the public
-- synonyms that lead into it.
drop user ORDS_METADATA cascade;
drop user ORDS_PUBLIC_USER cascade;
