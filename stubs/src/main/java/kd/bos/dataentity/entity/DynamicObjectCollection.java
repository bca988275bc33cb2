// Stand-in for the host platform's data objects: a list of DynamicObjects (entry rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
