// Stand-in for the Pinterest SDK's PDKResponse (com.pinterest:pdk, not served by any registry
// here), with the members the app calls.
package com.pinterest.android.pdk;

import java.util.List;

public class PDKResponse {

    private final List<PDKBoard> boardList;
    private final PDKBoard board;

    PDKResponse(List<PDKBoard> boardList, PDKBoard board) {
        this.boardList = boardList;
        this.board = board;
    }

    public List<PDKBoard> getBoardList() {
        return boardList;
    }

    public PDKBoard getBoard() {
        return board;
    }
}
