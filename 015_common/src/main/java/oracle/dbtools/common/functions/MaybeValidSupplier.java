/*
 * Supplies MaybeValid results, narrowing Supplier.get's return type to match.
 */
package oracle.dbtools.common.functions;

import java.util.function.Supplier;

public interface MaybeValidSupplier<T> extends Supplier<MaybeValid<T>> {
	@Override
	MaybeValid<T> get();
}
