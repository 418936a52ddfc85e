/*
 * Holds a network endpoint as a node string and an int port, which default to "::" and 0. init,
 * destroy and reset all restore those defaults. The static helpers assign both fields, format an
 * address as node, dash, port, and compare two addresses by node and port. default_inet_address
 * asks the platform for the local host address.
 */
package org.mm.net;

import java.net.InetAddress;
import java.util.Objects;

public class mm_sockaddr {

    // MM_ADDR_DEFAULT_NODE
    // MM_ADDR_DEFAULT_PORT
    public static final String MM_ADDR_DEFAULT_NODE = "::";
    public static final int MM_ADDR_DEFAULT_PORT = 0;

    // MM_NODE_NAME_LENGTH
    // MM_PORT_NAME_LENGTH
    // MM_LINK_NAME_LENGTH
    // MM_SOCK_NAME_LENGTH
    // MM_ADDR_NAME_LENGTH
    public static final int MM_NODE_NAME_LENGTH = 1 << 6;
    public static final int MM_PORT_NAME_LENGTH = 1 << 3;
    public static final int MM_LINK_NAME_LENGTH = 1 << 7;
    public static final int MM_SOCK_NAME_LENGTH = 16;
    public static final int MM_ADDR_NAME_LENGTH = 64;

    // node
    // port
    public String node = MM_ADDR_DEFAULT_NODE;
    public int port = MM_ADDR_DEFAULT_PORT;

    public void init() {
        node = MM_ADDR_DEFAULT_NODE;
        port = MM_ADDR_DEFAULT_PORT;
    }

    public void destroy() {
        node = MM_ADDR_DEFAULT_NODE;
        port = MM_ADDR_DEFAULT_PORT;
    }

    public void reset() {
        node = MM_ADDR_DEFAULT_NODE;
        port = MM_ADDR_DEFAULT_PORT;
    }

    public void copy(mm_sockaddr rhs) {
        sockaddr_assign(this,rhs.node, rhs.port);
    }

    public void assign(String node,int port) {
        sockaddr_assign(this,node, port);
    }

    public static String sockaddr_string(mm_sockaddr addr) {
        // Node "::" with port 0 gives "::-0".
        return addr.node+"-"+addr.port;
    }

    // node
    // port
    public static void sockaddr_assign(mm_sockaddr addr, String node,int port) {
        addr.node = node;
        addr.port = port;
    }


    public static String sockaddr_native_remote_string(mm_sockaddr native_addr,mm_sockaddr remote_addr,int fd) {
        return "(" + fd + ")|" + sockaddr_string(native_addr) + "-->" + sockaddr_string(remote_addr);
    }

    public static boolean sockaddr_compare_address(mm_sockaddr addr, String node,int port) {

        // Objects.equals treats two null nodes as equal and a null node as unequal to any string.
        return Objects.equals(addr.node, node) && addr.port == port;
    }

    public static boolean sockaddr_compare(mm_sockaddr addrl,mm_sockaddr addrr) {
        // compare address
        return Objects.equals(addrl.node, addrr.node) && addrl.port == addrr.port;
    }

    public static InetAddress default_inet_address() {
        InetAddress value = null;
        try {
            // If the lookup throws, the stack trace is printed and null is returned.
            value = InetAddress.getLocalHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
