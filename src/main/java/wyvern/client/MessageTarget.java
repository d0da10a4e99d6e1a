package wyvern.client;

import java.util.List;

import wyvern.rpc.client.StyleRun;

/** Where styled server text is shown: the output pane or the chat window. */
public interface MessageTarget {
    void message(List<? extends StyleRun> chunks);
}
