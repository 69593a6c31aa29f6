package gnu.trove.set;

class ShortNode {

    short value;
    ShortNode prev;
    ShortNode next;

    ShortNode(short value)
    {
      this.value = value;
    }
    
    /**
     * Returns the value of this node.
     * @return short
     */
    public short getValue() {
      return value;
    }

    /**
     * Sets the value
     * @param value short
     */
    public void setValue(short value) {
      this.value = value;
    }

    /**
     * Returns the previous node in the list.
     * @return ShortNode
     */
    public ShortNode getPrev() {
      return prev;
    }

    /**
     * Sets the previous node in the list.
     * @param prev ShortNode
     */
    public void setPrev(ShortNode prev) {
      this.prev = prev;
    }

    /**
     * Returns the next node in the list.
     * @return ShortNode
     */
    public ShortNode getNext() {
      return next;
    }

    /**
     * Sets the next node in the list.
     * @param next ShortNode
     */
    public void setNext(ShortNode next) {
      this.next = next;
    }
    
  }
