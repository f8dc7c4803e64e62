// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
