/*
 * Stand-in for the kd-tree library the app was built with (not served by any registry): a static
 * k-dimensional tree over the given points, answering k-nearest-neighbour queries by Euclidean
 * distance. Used for the nearest named colour of an RGB value.
 */
package app.kdtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class KdTree<T> {
	private final int dimensions;
	private final Node<T> root;

	private static final class Node<T> {
		final double[] key;
		final T value;
		Node<T> left;
		Node<T> right;

		Node(double[] key, T value) {
			this.key = key;
			this.value = value;
		}
	}

	private static final class Candidate<T> {
		final double distance;
		final T value;

		Candidate(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	public KdTree(int dimensions, Map<double[], T> points) {
		this.dimensions = dimensions;
		List<Node<T>> nodes = new ArrayList<>();
		for (Map.Entry<double[], T> point : points.entrySet()) {
			nodes.add(new Node<>(point.getKey(), point.getValue()));
		}
		root = build(nodes, 0);
	}

	private Node<T> build(List<Node<T>> nodes, int depth) {
		if (nodes.isEmpty()) {
			return null;
		}
		final int axis = depth % dimensions;
		nodes.sort((a, b) -> Double.compare(a.key[axis], b.key[axis]));
		int median = nodes.size() / 2;
		Node<T> node = nodes.get(median);
		node.left = build(new ArrayList<>(nodes.subList(0, median)), depth + 1);
		node.right = build(new ArrayList<>(nodes.subList(median + 1, nodes.size())), depth + 1);
		return node;
	}

	/** The k values nearest to key, nearest first. */
	public List<T> nearest(double[] key, int k) throws KeySizeException {
		if (key == null || key.length != dimensions) {
			throw new KeySizeException("Key size does not match the tree's " + dimensions + " dimensions");
		}
		PriorityQueue<Candidate<T>> best = new PriorityQueue<>(
				(a, b) -> Double.compare(b.distance, a.distance));
		search(root, key, k, 0, best);
		List<T> result = new ArrayList<>();
		while (!best.isEmpty()) {
			result.add(best.poll().value);
		}
		Collections.reverse(result);
		return result;
	}

	private void search(Node<T> node, double[] key, int k, int depth, PriorityQueue<Candidate<T>> best) {
		if (node == null) {
			return;
		}
		double distance = 0;
		for (int i = 0; i < dimensions; i++) {
			double delta = node.key[i] - key[i];
			distance += delta * delta;
		}
		if (best.size() < k) {
			best.add(new Candidate<>(distance, node.value));
		} else if (distance < best.peek().distance) {
			best.poll();
			best.add(new Candidate<>(distance, node.value));
		}
		int axis = depth % dimensions;
		double split = key[axis] - node.key[axis];
		Node<T> near = split < 0 ? node.left : node.right;
		Node<T> far = split < 0 ? node.right : node.left;
		search(near, key, k, depth + 1, best);
		if (best.size() < k || split * split < best.peek().distance) {
			search(far, key, k, depth + 1, best);
		}
	}
}
