/*
 * Normalises a path by collapsing repeated slashes and trimming leading and trailing ones, then
 * counts its segments; compareTo puts nodes with more segments first.
 */
package com.drarenor.loadblance.spi;

public class Node implements Comparable<Node>{

    private final String path;

    public final int fragmentSize;

    public Node(String path) {
        while (path.contains("//")){
            path = path.replace("//", "/");
        }
        while (path.startsWith("/")){
            path = path.substring(1);
        }
        while (path.endsWith("/")){
            path = path.substring(0, path.length() - 1);
        }
        this.path = path;
        // For example, "/a//b/" becomes "a/b" with fragmentSize 2.
        this.fragmentSize = path.split("/").length;
    }

    @Override
    public int compareTo(Node o) {
        return o.fragmentSize - fragmentSize;
    }
}
