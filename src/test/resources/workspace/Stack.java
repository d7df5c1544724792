/*
 * Ghost size starts at zero, push adds one, and pop needs it positive before subtracting one.
 */
import ixsara.specification.*;

@Ghost("int size")
public class Stack {
	@StateRefinement(to = "size(this) == 0")
	public Stack() {}

	@StateRefinement(to = "size(this) == size(old(this)) + 1")
	public void push(int x) {}

	@StateRefinement(from = "size(this) > 0", to = "size(this) == size(old(this)) - 1")
	public void pop() {}

	static void use() {
		Stack s = new Stack();
		s.push(1);
		s.pop();
		// Size is zero here, so pop's precondition fails.
		s.pop();
	}
}
