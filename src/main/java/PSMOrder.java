/**
 * One order record, stored entirely as strings, including seq and price.
 */
class PSMOrder {
	String seq;
	String tnode;
	String mnode;
	String num;
	String price;
	String sdt;
	String stat;
	String tmac;
}
