/*
 * Holds values for seven socket options as nullable wrapper fields, each with a getter and a
 * setter, and prints them under their socket option names.
 */
package com.brinoro.net.ip;

/**
 * Socket options, such as SO_REUSEADDR and IP_TRANSPARENT.
 */
public class PureSockOpts {
    // SO_REUSEADDR
    private Boolean reuseaddr;

    // IP_TRANSPARENT
    private Boolean ipTransparent;

    // SO_KEEPALIVE
    private Boolean keepalive;

    // SO_LINGER
    private Integer linger;

    // TCP_NODELAY
    private Boolean tcpNoDelay;

    // SO_SNDBUF
    private Integer sndbuf;

    // SO_RCVBUF
    private Integer rcvbuf;

    /**
     * Getters return null for any option never set; no defaults are filled in.
     */
    public Boolean getReuseaddr() {
        return reuseaddr;
    }

    public void setReuseaddr(Boolean reuseaddr) {
        this.reuseaddr = reuseaddr;
    }

    public Boolean getIpTransparent() {
        return ipTransparent;
    }

    public void setIpTransparent(Boolean ipTransparent) {
        this.ipTransparent = ipTransparent;
    }

    public Boolean getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(Boolean keepalive) {
        this.keepalive = keepalive;
    }

    public Integer getLinger() {
        return linger;
    }

    /**
     * No range is checked here; any Integer, including null or a negative value, is stored as
     * given.
     */
    public void setLinger(Integer linger) {
        this.linger = linger;
    }

    public Boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public Integer getSndbuf() {
        return sndbuf;
    }

    public void setSndbuf(Integer sndbuf) {
        this.sndbuf = sndbuf;
    }

    public Integer getRcvbuf() {
        return rcvbuf;
    }

    public void setRcvbuf(Integer rcvbuf) {
        this.rcvbuf = rcvbuf;
    }

    @Override
    public String toString() {
        // Labels use the option names rather than the field names, and unset options print as
        // null.
        return "PureSockOpts{" +
                "SO_REUSEADDR=" + reuseaddr +
                ", IP_TRANSPARENT=" + ipTransparent +
                ", SO_KEEPALIVE=" + keepalive +
                ", SO_LINGER=" + linger +
                ", TCP_NODELAY=" + tcpNoDelay +
                ", SO_SNDBUF=" + sndbuf +
                ", SO_RCVBUF=" + rcvbuf +
                '}';
    }
}
