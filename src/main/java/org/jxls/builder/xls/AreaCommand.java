package org.jxls.builder.xls;

import org.jxls.command.AbstractCommand;
import org.jxls.common.CellRef;
import org.jxls.common.Context;
import org.jxls.common.Size;

/**
 * The `area` command. Applying it produces no output.
 *
 */
public class AreaCommand extends AbstractCommand {
   /** Command name */
   public static final String COMMAND_NAME = "area";

   /**
    * @return `area` command name
    */
   @Override
   public String getName() {
      return COMMAND_NAME;
   }

   @Override
   public Size applyAt(CellRef cellRef, Context context) {
      // A zero size means applying the area command adds no rows or columns at the cell.
      return Size.ZERO_SIZE;
   }

}
