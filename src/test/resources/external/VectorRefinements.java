/*
 * Refinements for java.util.Vector: size starts at 0, grows by one per add, and bounds get's
 * index. fly matches no Vector method and is reported.
 */
import ixsara.specification.*;

@ExternalRefinementsFor("java.util.Vector")
@Ghost("int size")
public interface VectorRefinements<E> {
	@StateRefinement(to = "size(this) == 0")
	public void Vector();

	@StateRefinement(to = "size(this) == size(old(this)) + 1")
	public boolean add(E e);

	public E get(@Refinement("0 <= index && index < size(this)") int index);

	public void fly();
}
