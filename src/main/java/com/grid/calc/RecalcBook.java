/*
 * Coordinates recalculation of a group of related books that share one pass counter, refs.
 * prepareCells walks every cell of every sheet and uses each formula cell's stamp and the last
 * completed pass to decide whether the cell must be calculated, then appends it to one of three
 * stage lists; it also resets the defined names. recalc hands the lists to an EvalContext stage by
 * stage, 0 to 2, repeating stage 2 while changes are reported, and it can stop on an interrupt and
 * resume from pendingCell. evaluate and calculateCell run a single formula or cell under the same
 * busy guard. invalidate and addBook bump refs and force a fresh preparation.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.RelatedBooks;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.DateTime;
import com.calnodor.util.Group;

public class RecalcBook
 extends RelatedBooks {
    /// Shared error value for defined names without a formula
     static Operand sharedError;
    /// Preparation phase; 2 once the cells have been prepared
    short phase;
     /**
      * When set, prepareCells polls the engine's group for an interrupt once per row; evaluate
      * clears it and recalc copies its argument into it.
      */
     boolean interruptible;
     /**
      * Set from the first book at the start of evaluate, calculateCell and recalc, and cleared
      * when each of them ends.
      */
     CalcEngine engine;
    /// Evaluation context, kept if calculation was interrupted
     EvalContext calcContext;
    /// True while a calculation is running
     boolean busy;
    /// Iteration counter for cyclic calculation
     int iteration;
     /**
      * Checked after stage 2: when set, stage 2 runs again under a new pass; it is cleared at the
      * start of a fresh run and before each repeat.
      */
     boolean changed;

    /**
     * Pass at which the last calculation completed, or zero
     * if all cells have to be prepared again.
     */
     int lastPass;
     int lastRow;
     int lastCol;
    /// Reference to next cell that needs to be calculated
     FormulaCell pendingCell;
    /// Formula Cells to be calculated in stage 0
     StageList stage0List;
    /// Formula Cells to be calculated in stage 1
     StageList stage1List;
    /// Formula Cells to be calculated in stage 2
     StageList stage2List;
    /// Stage for calculation, 0, 1 or 2 (index into stageLists)
     short stage;
    /// Stage lists, listed in order of stages
     StageList[] stageLists = new StageList[3];
    /// Scratch temporary storage
     double scratchX;
     double scratchY;
    /// Scratch DateTime object for reuse
     DateTime timer = new DateTime();
    /// Pass counter: every change starts a new pass, so a cell calculated at an older pass is stale
     int refs = 2;
    /// The pass a dependent run started from, kept across the renumbering of passes
     int refSnapshot;
    /// Set when cells change during an interrupted run
     boolean dirty;
    /// Calculation order; 0 when it must be worked out again
     int order;
    /// True when the last run was interrupted
     boolean interrupted;

    public int getRecalcId() {
        return refs;
    }

    /// Starts a new pass
    void addRef() {
        // Bumping refs makes it differ from lastPass, so the next recalc runs instead of returning
        // early.
        refs++;
    }

    /// A change in the books: the cells are prepared again in a new pass
    public void invalidate() {
        super.invalidate();
        phase = 0;
        addRef();
    }

	public RecalcBook(final BookImpl forFirstBook) {
        super(forFirstBook);
        // Each stage list is a doubly linked list threaded through FormulaCell.next and prev, so a
        // cell can sit in only one list at a time; append and insertBefore set the cell's recalc
        // state to the list's stageIndex.
        stageLists[0] = stage0List = new StageList() {
                                         short stageIndex = 0;
                                         void append(FormulaCell formulaCell) {
                                             formulaCell.setRecalcState(stageIndex);
                                             // An empty list is marked by a null tail; the first
                                             // cell becomes both head and tail, with both of its
                                             // links cleared.
                                             if(tail == null) {
                                                 tail = formulaCell;
                                                 head = tail;
                                                 tail.next = null;
                                                 tail.prev = null;
                                             } else {
                                                 tail.next = formulaCell;
                                                 formulaCell.prev = tail;
                                                 formulaCell.next = null;
                                                 tail = formulaCell;
                                             }
                                         }
										 
                                         void remove(FormulaCell formulaCell) {
                                             // remove expects the cell to be in this list: a cell
                                             // that is neither head nor tail must have both
                                             // neighbours, or the link updates dereference null.
                                             if(head != formulaCell) {
                                                 formulaCell.prev.next = formulaCell.next;
                                             } else {
                                                 head = formulaCell.next;
                                             }
                                             if(tail != formulaCell) {
                                                 formulaCell.next.prev = formulaCell.prev;
                                             } else {
                                                 tail = formulaCell.prev;
                                             }
                                             formulaCell.prev = null;
                                             formulaCell.next = null;
                                         }
										 
										 
                                         // anchor must already be in this list; cell
                                         // goes directly ahead of it. The tail never changes here
                                         // because anchor stays after the new cell.
                                         void insertBefore(FormulaCell anchor, FormulaCell cell) {
                                             cell.setRecalcState(stageIndex);
                                             FormulaCell prev = anchor.prev;
                                             anchor.prev = cell;
                                             cell.next = anchor;
                                             cell.prev = prev;
                                             if(prev != null) {
                                                 prev.next = cell;
                                             } else {
                                                 head = cell;
                                             }
                                         }
                                         // clear only drops head and tail; the cells keep their
                                         // old links until append or insertBefore overwrites them.
                                         public void clear() {
                                             tail = null;
                                             head = null;
                                         }
                                     };
        // Identical to the stage-0 list except for stageIndex 1.
        stageLists[1] = stage1List = new StageList() {
                                         short stageIndex = 1;
                                         void append(FormulaCell formulaCell) {
                                             formulaCell.setRecalcState(stageIndex);
                                             if(tail == null) {
                                                 tail = formulaCell;
                                                 head = tail;
                                                 tail.next = null;
                                                 tail.prev = null;
                                             } else {
                                                 tail.next = formulaCell;
                                                 formulaCell.prev = tail;
                                                 formulaCell.next = null;
                                                 tail = formulaCell;
                                             }
                                         }
										 
                                         void remove(FormulaCell formulaCell) {
                                             if(head != formulaCell) {
                                                 formulaCell.prev.next = formulaCell.next;
                                             } else {
                                                 head = formulaCell.next;
                                             }
                                             if(tail != formulaCell) {
                                                 formulaCell.next.prev = formulaCell.prev;
                                             } else {
                                                 tail = formulaCell.prev;
                                             }
                                             formulaCell.prev = null;
                                             formulaCell.next = null;
                                         }
										 
                                         void insertBefore(FormulaCell anchor, FormulaCell cell) {
                                             cell.setRecalcState(stageIndex);
                                             FormulaCell prev = anchor.prev;
                                             anchor.prev = cell;
                                             cell.next = anchor;
                                             cell.prev = prev;
                                             if(prev != null) {
                                                 prev.next = cell;
                                             } else {
                                                 head = cell;
                                             }
                                         }
                                         public void clear() {
                                             tail = null;
                                             head = null;
                                         }
                                     };
        // Identical to the stage-0 list except for stageIndex 2.
        stageLists[2] = stage2List = new StageList() {
                                         short stageIndex = 2;
                                         void append(FormulaCell formulaCell) {
                                             formulaCell.setRecalcState(stageIndex);
                                             if(tail == null) {
                                                 tail = formulaCell;
                                                 head = tail;
                                                 tail.next = null;
                                                 tail.prev = null;
                                             } else {
                                                 tail.next = formulaCell;
                                                 formulaCell.prev = tail;
                                                 formulaCell.next = null;
                                                 tail = formulaCell;
                                             }
                                         }
										 
                                         void remove(FormulaCell formulaCell) {
                                             if(head != formulaCell) {
                                                 formulaCell.prev.next = formulaCell.next;
                                             } else {
                                                 head = formulaCell.next;
                                             }
                                             if(tail != formulaCell) {
                                                 formulaCell.next.prev = formulaCell.prev;
                                             } else {
                                                 tail = formulaCell.prev;
                                             }
                                             formulaCell.prev = null;
                                             formulaCell.next = null;
                                         }
                                         void insertBefore(FormulaCell anchor, FormulaCell cell) {
                                             cell.setRecalcState(stageIndex);
                                             FormulaCell prev = anchor.prev;
                                             anchor.prev = cell;
                                             cell.next = anchor;
                                             cell.prev = prev;
                                             if(prev != null) {
                                                 prev.next = cell;
                                             } else {
                                                 head = cell;
                                             }
                                         }
										 
                                         public void clear() {
                                             tail = null;
                                             head = null;
                                         }
                                     };
        lastPass = 0;
        // When forFirstBook.relatedBooks is already set at this point, the book is flagged
        // recalcPending, so prepareCells compares its stamps against -1 instead of the last
        // completed pass.
        if (forFirstBook.relatedBooks != null) {
            forFirstBook.recalcPending = true;
        }
    }

    public void addBook(BookImpl newBook) {
        // newBook must already belong to a RelatedBooks; all of its books are appended after this
        // group's books, so 2 books plus 3 others give 5, with the others at indices 2 to 4.
        BookImpl[] others = newBook.relatedBooks.books;
        BookImpl[] combined = new BookImpl[books.length + others.length];

        System.arraycopy(books,0,combined,0,books.length);

        // Existing books are flagged as well, so the next preparation treats every book of the
        // merged group as pending.
        for (int x = 0; x < books.length; ++x) {
            books[x].recalcPending = true;
        }

        for (int x = 0; x < others.length; ++x) {
            BookImpl book = others[x];
            combined[books.length + x] = book;
            // Each added book now points at this object and shares its pass counter and stage
            // lists.
            book.relatedBooks = this;
            book.recalcPending = true;
        }

        // reset state so that everything is recalculated
        books = combined;
        // lastPass 0 together with a bumped refs defeats the early return in recalc.
        phase = 0;
        lastPass = 0;
        addRef();
    }

    public void prepareCells()
     throws InterruptedException
    {
        int reference;
        Group group;

        // Once refs reaches 32767 the cells are prepared again even in phase 2, and the
        // preparation restarts the pass numbers at 2.
        if (refs >= 32767) {
            phase = 0;
        }

        // Prepare all cells in each book and sort the formula cells
        // into the stage lists.
        if (phase < 2) {
            // A context kept by an interrupted run is released and pendingCell is cleared, so a
            // new preparation always restarts calculation at stage 0.
            if (calcContext != null) {
                engine.releaseTask(calcContext);
                calcContext = null;
            }

            pendingCell = null;

            // reference keeps the last completed pass for the stamp tests; lastPass stays 0 until
            // a run completes, so recalc cannot return early in the meantime.
            reference = lastPass;
            lastPass = 0;

            // Without interruptible, group stays null and no interrupt is polled.
            group = (interruptible ? engine.group : null);

            stage = 0;
            stage0List.clear();
            stage1List.clear();
            stage2List.clear();

            for (int bookIndex = 0; bookIndex < books.length; ++bookIndex) {
                BookImpl sourceBook = books[bookIndex];

                // A pending book has all its cells recalculated.
                int lastRealRecalcPoint = sourceBook.recalcPending ? -1 : reference;

                int sheetCount = sourceBook.getSheetCount();
                for (int sheetIndex = 0; sheetIndex < sheetCount; ++sheetIndex) {
                    SheetImpl sourceSheet = sourceBook.sheets[sheetIndex];
                    int numRows = sourceSheet.getRowCount();
                    RowData[] allRows = sourceSheet.rows;

                    // If checkForInterrupt throws, phase stays below 2 and the lists are only
                    // partly filled, so the next call starts the walk over.
                    for (int rowIndex = 0; rowIndex < numRows; ++rowIndex) {
                        if (group != null) {
                            group.checkForInterrupt();
                        }

                        RowData row = allRows[rowIndex];
                        if (row != null) {
                            int autoCount = row.getCellCount();
                            FormulaCell2[] cells = row.cells;
                            for (int colIndex = 0; colIndex < autoCount; ++colIndex) {
                                FormulaCell2 cell = cells[colIndex];
                                if (cell == null) {
                                    continue;
                                }
                                if(cell.getFormula() != null) {
                                    FormulaCell fmlCell = (FormulaCell)cell;

                                    Formula cellFormula = fmlCell.formula;

                                    // A formula cell needs calculation unless its stamp is at or
                                    // below the reference point and its formula does not force
                                    // recalculation; with reference 5, a cell stamped 4 is skipped
                                    // and one stamped 7 is calculated.
                                    int recalc = (fmlCell.getXfIndex() <= lastRealRecalcPoint &&
                                     !cellFormula.forcesRecalc())?0:1;

                                    // The stamp is then rewritten to 0xffff for a cell to
                                    // calculate and to 0 for one that is up to date, and the link
                                    // index and recalc state are cleared before the cell joins a
                                    // list.
                                    fmlCell.setLinkIndex(0);
                                    fmlCell.setXfIndex(recalc > 0 ? 0xffff : 0);
                                    fmlCell.setRecalcState(0);

                                    if (cellFormula.inFirstStage()) {
                                        // A stage-0 cell that is up to date gets link index
                                        // 0xffff, the same value resetStageZero gives every
                                        // stage-0 cell after stage 0 runs.
                                        if (recalc == 0) {
                                            fmlCell.setLinkIndex(0xffff);
                                        }  
                                        stage0List.append(fmlCell);
                                    }
                                    else if (!cellFormula.inLastStage()) {
                                        stage1List.append(fmlCell);
                                    }
                                    else {  
                                        stage2List.append(fmlCell);
                                    }
                                }
                                else {
                                    // A value cell gets stamp 1 when its book is not pending and
                                    // its stamp is above the reference point, otherwise 0; with
                                    // reference 5, stamp 9 gives 1 and stamp 3 gives 0.
                                    cell.setXfIndex((!sourceBook.recalcPending &&
                                     cell.getXfIndex() > lastRealRecalcPoint) ?
                                     1 : 0);
                                }
                            }
                        }
                    }
                }

                int nameCount = sourceBook.getDefinedNameCount();
                for (int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
                    DefinedName dn = sourceBook.getDefinedNameAt(nameIndex);
                    Formula formula = (Formula)dn.getDefinition();
                    // A name with a definition starts with link state 0 and is flagged for
                    // recalculation when its calc pass is above the reference point or its formula
                    // forces it; a name without one gets link state 0xffff.
                    dn.setLinkState(formula != null ? 0 : 0xffff);
                    dn.setRecalcFlag(formula != null &&
                     (dn.getCalcPass() > lastRealRecalcPoint ||
                     formula.forcesRecalc())  ? 0xffff : 0);
                    if (formula == null) {
                        // The error operand is created once and shared by every book group; a name
                        // is flagged only when its value changes to that operand.
                        if (RecalcBook.sharedError == null) {
                            Operand error = new Operand(null,null);
                            error.setError((short)5);
                            RecalcBook.sharedError = error;
                        }
                        if (dn.value != RecalcBook.sharedError) {
                            dn.value = RecalcBook.sharedError;
                            dn.setRecalcFlag(0xffff);
                        }
                    }
                    else if ((formula.flags & 0x1b3) == 0) {
                        // With none of the 0x1b3 flag bits set, an existing value operand is kept
                        // unless it is stale.
                        if (dn.value == null || dn.value.isStale()) {
                            dn.value = new Operand(null,null);
                        } 
                    } 
                    else {
                        // With any of the 0x1b3 bits set, the stored value is dropped.
                        dn.value = null;
                    }
                }

                // The pending flag is cleared only after the book's cells and names are done, so
                // the whole book is handled under its own flag.
                sourceBook.recalcPending = false;
            }

            lastRow = -1;
            lastCol = -1;

            // refSnapshot becomes 1 if it was above the reference point and 0 otherwise, so 7
            // against 5 gives 1; refs then restarts at 2, and phase 2 marks preparation as done.
            refSnapshot = (refSnapshot > reference ? 1 : 0);
            refs = 2;
            phase = 2;
        }
    }

    public EvalResult evaluate(CachedRange cachedRange,SheetImpl referenceSheet,int newRow,int newCol,boolean updateResult,boolean forStore) {
        Operand result = null;
        // While busy, nothing is evaluated and null is returned.
        if (!busy) {
            busy = true;
            boolean error = false;
            try {
                engine = (CalcEngine)books[0].getCalcEngine();
                // Preparation here is never interrupted.
                interruptible = false;
                prepareCells();
                // A context kept by an interrupted recalc is reused here and then dropped in
                // finally, so recalc acquires a new one later and resumes only from pendingCell.
                if (calcContext == null) {
                    calcContext = engine.acquireTask(this);
                }

                calcContext.forStore = forStore;
                // The result is the top frame's operand; coerceValue turns it into the final value
                // when updateResult is set.
                result = (calcContext.frame = calcContext.topFrame).result;

                calcContext.pass = refs;
                calcContext.minPass = refs;
                calcContext.evaluate((Formula)cachedRange,referenceSheet,newRow,newCol);

                if (updateResult) {
                    result.coerceValue(calcContext);
                }
            } catch (Throwable throwable) {
                result.setError((short)8);
                error = true;
            } finally {
                if (calcContext != null) {
                    calcContext.forStore = false;
                    // After a failure the context is dropped without releaseTask; either way
                    // calcContext ends null.
                    if (!error) {
                        engine.releaseTask(calcContext);
                    }
                    calcContext = null;
                }
                engine = null;
                busy = false;
            }
        }

        return result;
    }

    public void calculateCell(SheetImpl sheetImpl,int row,int col) {
        if (!busy) {
            busy = true;
            boolean error = false;
            // The cell at row, col is expected to be a FormulaCell. Unlike evaluate, no
            // preparation runs first.
            FormulaCell formulaCell = (FormulaCell)sheetImpl.getCell(row,col);

            try {
                engine = (CalcEngine)books[0].getCalcEngine();

                if (calcContext == null) {
                    calcContext = engine.acquireTask(this);
                }
                calcContext.pass = refs;
                calcContext.minPass = refs;
                calcContext.calculate(formulaCell);
            } catch (Throwable throwable) {
                // A failure leaves error 8 in the cell itself.
                formulaCell.setError((short)8);
                error = true;
            } finally {
                if (calcContext != null) {
                    if (!error) {
                        engine.releaseTask(calcContext);
                    }
                    calcContext = null;
                }
                engine = null;
                busy = false;
            }
        }
    }

    public void recalc(boolean canInterrupt,boolean clearModified) throws InterruptedException {
        // Nothing has changed since the last completed run: refs still equals lastPass and the
        // cells are prepared.
        if (lastPass == refs && phase >= 2) {
            return;
        }
        // A call made while any calculation is running returns at once.
        if (busy) {
            return;
        }
        boolean wasInterrupted = false;
        boolean completed = false;
        boolean failed = false;
        try {
            try {
                busy = true;
                engine = (CalcEngine)books[0].getCalcEngine();
                // Books are notified in reverse order, and a failure in one book stops neither the
                // others nor the run.
                for (int x = books.length - 1; x >= 0; --x) {
                    try {
                        books[x].markRecalcBusy();
                        books[x].startRecalc2();
                    } catch (Throwable throwable) {}
                }
                this.interruptible = canInterrupt;
                prepareCells();
                // If cells changed while a run was interrupted, a run already in stage 2 goes back
                // to the start of stage 1.
                if (dirty) {
                    if (stage > 1) {
                        stage = 1;
                        pendingCell = null;
                    }
                    dirty = false;
                }
                if (calcContext == null) {
                    calcContext = engine.acquireTask(this);
                }
                // No resume point means a fresh run, so the iteration count and change flag start
                // over.
                if (pendingCell == null) {
                    iteration = 1;
                    changed = false;
                }
                calcContext.interruptible = canInterrupt;
                while (true) {
                    calcContext.pass = refs;
                    if (pendingCell == null) {
                        pendingCell = stageLists[stage].head;
                    }
                    calcContext.stage = stage;
                    // minPass is 1 in stages 0 and 1 while refs is at most 2, and equals refs
                    // otherwise; refs 2 gives 1, 1 and 2 for stages 0, 1 and 2, and refs 3 gives
                    // 3.
                    calcContext.minPass = refs <= 2 && stage != 2 ? 1 : refs;
                    calcContext.pendingCell = pendingCell;
                    calcContext.calculateAll();
                    // pendingCell is cleared after each stage so the next stage starts at its list
                    // head.
                    pendingCell = null;
                    if (stage < 2) {
                        // resetStageZero acts only when leaving stage 0.
                        resetStageZero();
                        stage++;
                        continue;
                    }
                    if (!changed) {
                        completed = true;
                        break;
                    }
                    // another iteration over the cyclic cells
                    changed = false;
                    iteration++;
                    // A new pass for the repeat: every stage-2 cell not marked 0xffff takes the
                    // new refs as its link index.
                    refs++;
                    for (FormulaCell link = stage2List.head; link != null; link = link.next) {
                        if (link.getLinkIndex() != 0xffff) {
                            link.setLinkIndex(refs);
                        }
                    }
                }
            } catch (InterruptedException e) {
                wasInterrupted = true;
                throw e;
            } catch (Throwable throwable) {
                // The cell blamed is the one the context was calculating, or else pendingCell; it
                // gets error 8, and the run counts as completed, so the next recalc returns early
                // until refs changes.
                if (pendingCell != null) {
                    if (calcContext != null && calcContext.formulaCell != null) {
                        pendingCell = calcContext.formulaCell;
                    }
                    pendingCell.setError((short)8);
                    pendingCell = null;
                }
                failed = true;
                completed = true;
            }
        } finally {
            // On interrupt, pendingCell is taken from the context; when prepareCells itself was
            // interrupted, the context is already gone and pendingCell becomes null.
            if (wasInterrupted) {
                // keep the context so calculation can resume
                pendingCell = calcContext != null ? calcContext.pendingCell : null;
            } else {
                if (calcContext != null) {
                    if (!failed) {
                        engine.releaseTask(calcContext);
                    }
                    calcContext = null;
                }
                // A failed run also sets lastPass, so recalc returns early until refs changes.
                if (completed) {
                    lastPass = refs;
                }
            }
            // Every book gets endRecalc in reverse order whatever the outcome. A failure in one
            // book is ignored. The run is over first, so listeners can evaluate formulas.
            busy = false;
            for (int x = books.length - 1; x >= 0; --x) {
                BookImpl book = books[x];
                try {
                    book.finishRecalc();
                    book.endRecalc2(wasInterrupted);
                    if (clearModified) {
                        book.setModified(false);
                    }
                } catch (Throwable throwable) {}
            }
            interrupted = wasInterrupted;
            engine = null;
            busy = false;
        }
    }

    /**
     * Called after every stage; only after stage 0 does it mark each stage-0 cell with link index
     * 0xffff, the marker that the stage-2 repeat loop leaves alone.
     */
    private void resetStageZero() {
        if (stage == 0) {
            for (FormulaCell link = stage0List.head; 
							link != null;
							link = link.next) {
                link.setLinkIndex(0xffff);
            }
        }
    }
}
