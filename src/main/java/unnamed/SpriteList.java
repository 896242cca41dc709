package unnamed;

/**
 * A pool of sprites chained through Sprite.prev and next. Sprites in use form a chain walked
 * from first() by getPrev, or back from last() by getNext; pop puts a sprite at the last end.
 * Free sprites form a chain walked from head() by getPrev; push puts a sprite at its far end.
 * Every sprite starts free, in the order of the array.
 */
public final class SpriteList {

	private Sprite first;
	private Sprite last;
	private Sprite head;
	private Sprite tail;
	private int count;

	public SpriteList(Sprite[] sprites) {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].setPrev(null);
			sprites[i].setNext(null);
			addFree(sprites[i]);
		}
	}

	public final Sprite first() {
		return first;
	}

	public final Sprite last() {
		return last;
	}

	public final Sprite head() {
		return head;
	}

	/**
	 * The number of free sprites.
	 */
	public final int count() {
		return count;
	}

	/**
	 * Moves the first free sprite into use; null when none is free.
	 */
	public final Sprite pop() {
		return popAt(0);
	}

	/**
	 * Moves the free sprite at index, counted from 0 at head(), into use; null past the end.
	 */
	public final Sprite popAt(int index) {
		Sprite s = head;
		for (int i = 0; s != null && i < index; i++) {
			s = s.getPrev();
		}
		if (s == null) {
			return null;
		}
		unlink(s);
		s.setNext(last);
		if (last != null) {
			last.setPrev(s);
		} else {
			first = s;
		}
		last = s;
		return s;
	}

	/**
	 * Moves a sprite, in use or free, to the end of the free chain.
	 */
	public final void push(Sprite s) {
		unlink(s);
		addFree(s);
	}

	private void addFree(Sprite s) {
		if (tail != null) {
			tail.setPrev(s);
		} else {
			head = s;
		}
		s.setNext(tail);
		tail = s;
		count++;
	}

	private void unlink(Sprite s) {
		if (isFree(s)) {
			if (s == head) head = s.getPrev();
			if (s == tail) tail = s.getNext();
			count--;
		} else {
			if (s == first) first = s.getPrev();
			if (s == last) last = s.getNext();
		}
		if (s.getPrev() != null) s.getPrev().setNext(s.getNext());
		if (s.getNext() != null) s.getNext().setPrev(s.getPrev());
		s.setPrev(null);
		s.setNext(null);
	}

	private boolean isFree(Sprite s) {
		for (Sprite f = head; f != null; f = f.getPrev()) {
			if (f == s) return true;
		}
		return false;
	}
}
