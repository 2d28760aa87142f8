/*
 * A two-way lookup between three ObjectPool constants and the ints 0 to 2, filled once in a static
 * initializer. toInt maps a constant to its int and valueOf maps back. Each direction throws for
 * values outside the mapping: IllegalStateException for an unmapped constant and
 * IllegalArgumentException for an unknown int.
 */
package priority;

import scheduling.ObjectPool;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;

public abstract class PriorityMapping {
   private static SparseArray priorityByValue = new SparseArray();
   private static HashMap valueByPriority = new HashMap();

   static {
      valueByPriority.put(ObjectPool.DEFAULT, Integer.valueOf(0));
      valueByPriority.put(ObjectPool.VERY_LOW, Integer.valueOf(1));
      valueByPriority.put(ObjectPool.HIGHEST, Integer.valueOf(2));
      // The reverse map is built from the forward map, so both always hold the same three pairs.
      Iterator iterator = valueByPriority.keySet().iterator();

      while(iterator.hasNext()) {
         ObjectPool priority = (ObjectPool)iterator.next();
         SparseArray byValue = priorityByValue;
         int value = ((Integer)valueByPriority.get(priority)).intValue();
         // HashMap iteration order is unspecified. SparseArray.append still places keys that
         // arrive out of order correctly, so valueOf works whatever the order.
         byValue.append(value, priority);
      }

   }

   public static int toInt(ObjectPool priority) {
      // For example, VERY_LOW gives 1. A null or unmapped constant gets null from the map and
      // falls into the exception branch.
      Integer value = (Integer)valueByPriority.get(priority);
      if(value != null) {
         return value.intValue();
      } else {
            StringBuilder message = new StringBuilder();
            message.append("PriorityMapping is missing known Priority value ");
            message.append(priority);
            throw new IllegalStateException(message.toString());
      }
   }

   public static ObjectPool valueOf(int value) {
      // For example, 2 gives HIGHEST, while 5 or -1 finds nothing and throws.
      ObjectPool priority = (ObjectPool)priorityByValue.get(value);
      if(priority != null) {
         return priority;
      } else {
         StringBuilder message = new StringBuilder();
         message.append("Unknown Priority for value ");
         message.append(value);
         throw new IllegalArgumentException(message.toString());
      }
   }
}
