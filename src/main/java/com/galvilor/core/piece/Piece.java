package com.galvilor.core.piece;

/**
 * A byte-range piece of an MP4 or file source. The piece scheduler and the MP4/file proxies that
 * use its members are out of the build (see README), so here it is only the type that
 * P2pScheduler.loadPiece names.
 */
public class Piece {
}
