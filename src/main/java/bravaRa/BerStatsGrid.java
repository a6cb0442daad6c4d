package bravaRa;

import SaveState.StateBoard;

import ctModel.CableTesterModel;
import ctModel.EventFlags;

import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Table of per-lane error counts, rates and optional cursor settings, rebuilt whenever a model is
 * set.
 */
public class BerStatsGrid extends ModelListener {
    private static final Logger logger = Logger.getLogger(BravaRa.class.getName());

    private TableView<BerRowEntry> statsGrid;
    private BerRowEntry[] entries;

    /**
     * Constant false, so the Rate column and its per-poll update are never active.
     */
    final boolean enableBitRate = false;

    /**
     * Creates a new custom BERStatsGrid control for showing status of the current parallel bit error tests
     * This will derive the layout from the model, so can be overridden by creating a valid CableTesterModel object
     *   (passed to clearModel() or setModel())
     */
    @SuppressWarnings("unchecked")
    public BerStatsGrid() {
        super(EventFlags.ModelUpdate);

        //Main attributes of the virtual grid
        statsGrid = new TableView<>();

        //Initialise the columns
        TableColumn<BerRowEntry, String> colName = new TableColumn<>("Link");
        TableColumn<BerRowEntry, String> colBits = new TableColumn<>("Bits Sent");
        TableColumn<BerRowEntry, Long> colErr = new TableColumn<>("Errors");
        TableColumn<BerRowEntry, String> colBer = new TableColumn<>("BER");

        colName.setCellValueFactory(data -> data.getValue().nameProperty());
        colBits.setCellValueFactory(data -> data.getValue().bitsSentProperty());
        colErr.setCellValueFactory(data -> data.getValue().errorsReceivedProperty().asObject());
        colBer.setCellValueFactory(data -> data.getValue().BERProperty());

        statsGrid.getColumns().addAll(colName, colBits, colErr, colBer);
        // The cursor flag is read once here; switching it later does not add or remove columns
        // until a new grid is built.
        if(StateBoard.getStateBoard().getEnableCursorView())
        {
            TableColumn<BerRowEntry, Integer> colPre = new TableColumn<>("Pre");
            TableColumn<BerRowEntry, Integer> colMain = new TableColumn<>("Main");
            TableColumn<BerRowEntry, Integer> colPost = new TableColumn<>("Post");
            statsGrid.getColumns().addAll(colPre, colMain, colPost);
            colPre.setCellValueFactory(data -> data.getValue().preProperty().asObject());
            colMain.setCellValueFactory(data -> data.getValue().mainProperty().asObject());
            colPost.setCellValueFactory(data -> data.getValue().postProperty().asObject());
        }

        if( enableBitRate)
        {
            TableColumn<BerRowEntry, String> colBps = new TableColumn<>("Rate");
            statsGrid.getColumns().add(colBps);
            colBps.setCellValueFactory(BerStatsGrid::bpsCellValue
            );
        }
    }

    /**
     * Sets the parent node, and loads the basic structure
     * @param v VBox in which to add the new control
     */
    public void setParent(VBox v)
    {
        v.getChildren().add(statsGrid);
    }

    /**
     * Clears the GUI a prepares a new grid, based off the currently loaded count of drive banks and lanes in the model
     * If the model is changed, this method must be called to update the control
     */
    public void createGrid() {
        // Array and table rows must match the model's lane count; run() indexes entries by lane,
        // so createGrid must follow any model change.
        entries = new BerRowEntry[getModel().getTotalLanes()];
        statsGrid.getItems().clear();
        int ln = 0;
        for (ln = 0 ; ln < getModel().getTotalLanes() ; ln++)
        {
            entries[ln] = new BerRowEntry( getModel().indexToLinkName(ln) );
            statsGrid.getItems().add(entries[ln]);
        }
    }

    /**
     * Calculates the BER from the errors and bits sent
     * @param errors Number of errors received
     * @param bits Number of bits sent
     * @return The bit error rate, or N/A if the value was not available
     */
    private String calcBer(double errors, double bits)
    {
        // No bits sent means no rate; also guards the divisions below against zero.
        if( bits <= 0) return "N/A";

        // With no errors only an upper bound exists, one over the bits sent: 1e12 bits gives "<
        // 1.0E-12".
        if( errors == 0 ) return String.format("< %3.1E", (1.0 / bits));
        double errorRate = errors / bits;
        return String.format("%3.1E", errorRate);
    }

    public String formatBitsSent(double bits, int places)
    {
        // Decimal exponent picks the unit: 2.5e9 bits gives 9, so "2.5 Gb" with one place. Below
        // 1000 no unit is added; zero or negative bits give a huge negative log and fall through
        // unscaled.
        int zeroes = (int)Math.log10(bits);
        double b = bits;
        String label = "";
        if( zeroes >= 12)
        {
            b = bits / 1e12;
            label = "Tb";
        }
        else if( zeroes >= 9)
        {
            b = bits / 1e9;
            label = "Gb";
        }
        else if( zeroes >= 6)
        {
            b = bits / 1e6;
            label = "Mb";
        }
        else if( zeroes >= 3)
        {
            b = bits / 1e3;
            label = "kb";
        }
        // Builds a format such as "%6.1f %s" so the number of decimal places can vary.
        String formatString = String.format("%%6.%df %%s", places);
        return String.format(formatString, b, label);
    }

    /**
     * Runs an iteration, polling the system to update the results
     */
    public void run() {
        double[] bps;
        int[][] cursors = null;
        // Read every poll even though only the disabled rate column uses it.
        bps = getModel().getMeasuredBps();


        if(StateBoard.getStateBoard().getEnableCursorView())
        {
            cursors = getModel().getCursorSettings();
        }

        for (int i = 0 ; i < getModel().getTotalLanes() ; i++)
        {
            entries[i].setBitsSent( formatBitsSent(getModel().getBitsSent(i), 1) );
            entries[i].setErrorsReceived((long) getModel().getBitErrors(i));
            entries[i].setBER( calcBer(getModel().getBitErrors(i), getModel().getBitsSent(i)) );
            entries[i].setEyeHeight(getModel().getEyeHeight(i));

            if (StateBoard.getStateBoard().getEnableCursorView()) {
                // Cursor values are applied only when one triple exists per lane; each row is read
                // as pre, main, post.
                if (cursors != null && cursors.length == getModel().getTotalLanes()) {
                    entries[i].setPre(cursors[i][0]);
                    entries[i].setMain(cursors[i][1]);
                    entries[i].setPost(cursors[i][2]);
                }
            }

            if( enableBitRate)
            {
                entries[i].setBps(String.format("%3.1f Gb", bps[i] / 1e9));
            }

        }
    }

    public void removeGrid()
    {
        logger.entering("BerStatsGrid", "removeGrid");
        statsGrid.getItems().clear();
    }

    /**
     * Rows are rebuilt straight after the model changes so lane indexes stay aligned.
     */
    public void setModel( CableTesterModel model) {
        super.setModel(model);
        createGrid();
    }

    public void clearModel() {
        super.clearModel();
        removeGrid();
    }

    /**
     * Raw types keep this method reference compatible with the column's cell value factory.
     */
    private static ObservableValue bpsCellValue(TableColumn.CellDataFeatures data)
    {
        return (ObservableValue<String>) ((BerRowEntry) data.getValue()).BpsProperty();
    }
}
