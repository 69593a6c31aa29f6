/*
 * Node holding one int value in a and two links, b and c, to other nodes, each read by a getter
 * and replaced by a setter.
 */
package gnu.trove.e.b;

class t {

        int a;
        t b;
        t c;

        t( final int i ) {
            this.a = i;
        }
        public int a() {
            return a;
        }

        public void a( final int i ) {
            this.a = i;
        }

        public t b() {
            return b;
        }

        /**
         * Sets link b; the overload taking an int sets the value instead, and b(t) sets link c.
         */
        public void a( final t next ) {
            this.b = next;
        }

        public t c() {
            return c;
        }

        public void b( final t prev ) {
            this.c = prev;
        }

    }
