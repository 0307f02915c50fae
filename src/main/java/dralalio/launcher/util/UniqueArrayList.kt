/*
 * ArrayList that rejects elements already present, tested with contains, so each add scans the
 * whole list. Single adds skip duplicates. Bulk insert at an index, replaceAll and set throw
 * UnsupportedOperationException.
 */
package dralalio.launcher.util

import java.util.function.UnaryOperator

// A modified ArrayList which disallows duplicates
class UniqueArrayList<E> : ArrayList<E> {
	constructor() : super()
	constructor(initialCapacity: Int) : super(initialCapacity)

	override val size: Int
		get() = super.size

	override fun add(index: Int, element: E) {
		if (!contains(element)) {
			super.add(index, element)
		}
	}

	override fun add(element: E): Boolean {
		if (contains(element)) {
			return false
		}
		return super.add(element)
	}

	override fun addAll(index: Int, collection: Collection<E>): Boolean {
		throw UnsupportedOperationException()
	}

	override fun addAll(collection: Collection<E>): Boolean {
		var changed = false
		for (o in collection) {
			// Going through add also drops duplicates within the collection itself: adding [a, a,
			// b] to an empty list gives [a, b].
			if (add(o)) changed = true
		}
		return changed
	}

	override fun removeAt(index: Int): E = super.removeAt(index)

	override fun replaceAll(operator: UnaryOperator<E>) {
		throw UnsupportedOperationException()
	}

	override fun set(index: Int, element: E): E {
		throw UnsupportedOperationException()
	}
}
