/*
 * Detects directed cycles by a recursive depth-first search that marks nodes as visited and as on
 * the current path; an edge into a node still on the path closes a cycle. getCycle clears all
 * marks, then searches from each node not yet visited, while dfsCheck searches from one node and
 * reuses whatever marks earlier calls left.
 */
package com.garlania.service.business.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Finds cycles in a directed graph given as an adjacency matrix: adjacency[i][j] != 0 is an edge
 * from node i to node j. Nodes are numbered in the order they were added.
 */
public class DepthFirstSearch {

	/**
	 * A graph node; index is its row and column in the adjacency matrix.
	 */
	public static class Node {
		public final String name;
		public final int index;
		/**
		 * visited stays set after a search; onPath is set only while the node is on the recursion
		 * path.
		 */
		boolean visited;
		boolean onPath;

		Node(String name, int index) {
			this.name = name;
			this.index = index;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final List<Node> nodes = new ArrayList<>();

	private List<Node> cycleFound = Collections.emptyList();

	public Node addNode(String name) {
		// The index is the list position, so it must match the node's row and column in any matrix
		// passed later.
		Node node = new Node(name, nodes.size());
		nodes.add(node);
		return node;
	}

	public List<Node> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	public void clearVisitedFlags() {
		for (Node node : nodes) {
			node.visited = false;
			node.onPath = false;
		}
	}

	/**
	 * Searches depth first from the start node.
	 *
	 * @return true when no cycle is reachable from start; false when one is, and then
	 * {@link #getCycleFound()} holds its nodes in edge order
	 */
	public boolean dfsCheck(int[][] adjacency, Node start) {
		// Marks are not cleared here, including onPath left by a search that found a cycle; call
		// clearVisitedFlags before a fresh search.
		cycleFound = Collections.emptyList();
		List<Node> path = new ArrayList<>();
		return visit(adjacency, start, path);
	}

	private boolean visit(int[][] adjacency, Node node, List<Node> path) {
		node.visited = true;
		node.onPath = true;
		path.add(node);
		// Rows must not be longer than the node list, or nodes.get throws
		// IndexOutOfBoundsException.
		int[] row = adjacency[node.index];
		for (int j = 0; j < row.length; j++) {
			if (row[j] == 0) {
				continue;
			}
			Node next = nodes.get(j);
			if (next.onPath) {
				// The path from next to node, closed by this edge
				cycleFound = new ArrayList<>(path.subList(path.indexOf(next), path.size()));
				return false;
			}
			// Visited nodes off the path finished without a cycle, so they are not searched again.
			if (!next.visited && !visit(adjacency, next, path)) {
				return false;
			}
		}
		// Taking the node off the path makes a later edge into it a cross edge, not a cycle.
		path.remove(path.size() - 1);
		node.onPath = false;
		return true;
	}

	/**
	 * @return the nodes of the cycle found by the last failed {@link #dfsCheck}, empty otherwise
	 */
	public List<Node> getCycleFound() {
		return cycleFound;
	}

	/**
	 * Looks for any cycle in the graph.
	 *
	 * @return the indices of the nodes of one cycle, in edge order, or empty when the graph has
	 * none
	 */
	public Optional<List<Integer>> getCycle(int[][] adjacency) {
		clearVisitedFlags();
		for (Node node : nodes) {
			if (!node.visited && !dfsCheck(adjacency, node)) {
				return Optional.of(cycleFound.stream().map(n -> n.index).toList());
			}
		}
		return Optional.empty();
	}
}
