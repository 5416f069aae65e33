package com.obnevo.simplus.command;

public class DataFrame {
    public static enum Direction {UP_LINK, DOWN_LINK};

    public byte[] payload;
    public Direction direction;
    public int cmdType;

    public DataFrame(byte[] data, int type, Direction dir) {
        payload = new byte[data.length];
        System.arraycopy(data, 0, payload, 0, data.length);
        this.cmdType = type;
        this.direction = dir;
    }
}
