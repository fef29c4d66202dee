package cn.braverex.ucmap;

import org.w3c.dom.Node;

/**
 * Element-only navigation over a DOM tree: text, whitespace and comment nodes are skipped.
 */
final class XmlNodes
{
	private XmlNodes()
	{
	}

	/**
	 * Returns the first child of parent that is an element, or null when there is none.
	 */
	static Node firstChildElement(Node parent)
	{
		Node node = parent.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return node;
	}

	/**
	 * Returns the next sibling of node that is an element, or null at the end of the list.
	 */
	static Node nextSiblingElement(Node node)
	{
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE)
			next = next.getNextSibling();
		return next;
	}
}
