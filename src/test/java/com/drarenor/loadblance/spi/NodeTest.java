/*
 * Checks that Node sorts by descending fragment count and that empty segments from doubled or edge
 * slashes are not counted: "a/b/c" (3) comes before "a//b" (2), which comes before "/x/" (1).
 */
package com.drarenor.loadblance.spi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NodeTest {

    @Test
    public void sortsByFragmentCountIgnoringExtraSlashes() {
        Node one = new Node("/x/");
        Node two = new Node("a//b");
        Node three = new Node("a/b/c");
        List<Node> nodes = Arrays.asList(one, two, three);
        Collections.sort(nodes);
        assertEquals(Arrays.asList(three, two, one), nodes);
    }
}
