/*
 * A tree node for parsed XML. It is built by adding children one at a time and searched one level
 * at a time by name.
 */
package bases;

import java.util.ArrayList;

/**
 * One XML element: its name, its text and its child elements in document order. The child list
 * stays null until the first child is added.
 */
public class MTNodePacket {
	protected String _name = null;
	protected String _textValue = null;
	protected ArrayList<MTNodePacket> _nodePacketLst = null;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getTextValue() {
		return _textValue;
	}

	public void setTextValue(String textValue) {
		_textValue = textValue;
	}

	/**
	 * Duplicates are kept in the order they are added, and no check is made.
	 */
	public void putNodePacketToList(MTNodePacket nodePacket) {
		if (_nodePacketLst == null) {
			_nodePacketLst = new ArrayList<MTNodePacket>();
		}
		_nodePacketLst.add(nodePacket);
	}

	/**
	 * The first direct child whose name matches, ignoring case, or null.
	 */
	public MTNodePacket getNodePacketWithName(String name) {
		// No children yet, or a null name, gives null rather than throwing.
		if (_nodePacketLst == null || name == null) return null;

		for (MTNodePacket kNodePacket : _nodePacketLst) {
			// "Item" matches a child named "ITEM". A child with a null name never matches, and
			// grandchildren are not searched.
			if (name.equalsIgnoreCase(kNodePacket.getName())) {
				return kNodePacket;
			}
		}
		return null;
	}
}
