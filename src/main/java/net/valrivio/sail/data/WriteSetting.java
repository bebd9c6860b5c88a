/*
 * Holds compose options; the defaults target men with no peer or area limit and ship type 0.
 */
package net.valrivio.sail.data;

public class WriteSetting {

    public boolean to_man;
    public boolean to_peer;
    public boolean to_same_area;
    public int ship_type;

    public WriteSetting() {
        to_man = true;
        to_peer = false;
        to_same_area = false;
        ship_type = 0;
    }
}
