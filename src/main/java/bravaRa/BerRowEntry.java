/*
 * Holds one row of the bit error rate table as JavaFX observable properties, so a table column
 * bound through an xxxProperty() accessor redraws when the matching setter changes the value. The
 * constructor fills every field, so the accessors never see a null property, and the plain getters
 * and setters only read and write the property's value.
 */
package bravaRa;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

public class BerRowEntry {
    private SimpleStringProperty name;
    private SimpleStringProperty bitsSent;
    private SimpleLongProperty errorsReceived;
    /**
     * The rate is kept as ready-made text, so the table shows it exactly as the caller formatted
     * it.
     */
    private SimpleStringProperty BER;
    private SimpleDoubleProperty eyeHeight;
    private SimpleIntegerProperty pre;
    private SimpleIntegerProperty main;
    private SimpleIntegerProperty post;
    private SimpleStringProperty Bps;

    /**
     * Returns the same property object as BpsProperty(), so a column bound through either name
     * sees the same changes.
     */
    public SimpleStringProperty bpsProperty()
    {
        return Bps;
    }
    public String getBps() {
        return Bps.get();
    }
    public void setBps(String b) { Bps.set(b); }
    public int getPre() {
        return pre.get();
    }
    public SimpleIntegerProperty preProperty() { return pre; }
    public void setPre(int pre) { this.pre.set(pre); }
    public int getMain() { return main.get(); }
    public SimpleIntegerProperty mainProperty() { return main; }
    public void setMain(int main) { this.main.set(main); }
    public int getPost() { return post.get(); }
    public SimpleIntegerProperty postProperty() { return post; }
    public void setPost(int post) { this.post.set(post); }

    /**
     * Creates a new bit error rate table row entry given a link name
     * @param name Name (A1, A2, etc) to assign to this bank/lane combination
     */
    public BerRowEntry( String name )
    {
        this.name = new SimpleStringProperty(name);
        // Starts as "N/A" text rather than a number, so a row shows N/A until the first result is
        // written.
        bitsSent = new SimpleStringProperty("N/A");
        errorsReceived = new SimpleLongProperty(0);
        BER = new SimpleStringProperty("N/A");
        eyeHeight = new SimpleDoubleProperty(0);
        pre = new SimpleIntegerProperty(0);
        main = new SimpleIntegerProperty(0);
        post = new SimpleIntegerProperty(0);
        // Default rate text shown before any measurement is stored.
        Bps = new SimpleStringProperty("0Gb");
    }

    public SimpleDoubleProperty eyeHeightProperty() {return eyeHeight; }

    public SimpleStringProperty nameProperty() { return name; }
    public SimpleLongProperty errorsReceivedProperty() { return errorsReceived; }
    public SimpleStringProperty BERProperty() { return BER; }
    public SimpleStringProperty bitsSentProperty() { return bitsSent; }
    public SimpleStringProperty BpsProperty() { return Bps; }

    public String getName() {
        return name.get();
    }
    public void setName(String name) {
        this.name.set(name);
    }
    public String getBitsSent() {
        return bitsSent.get();
    }
    public void setBitsSent(String bitsSent) {
        this.bitsSent.set(bitsSent);
    }
    /**
     * The primitive long in the property is boxed into a Long on return.
     */
    public Long getErrorsReceived() {
        return errorsReceived.get();
    }
    /**
     * A null argument fails on unboxing.
     */
    public void setErrorsReceived(Long errorsReceived) { this.errorsReceived.set(errorsReceived); }
    public String getBER() {
        return BER.get();
    }
    public void setBER(String ber) {
        BER.set(ber);
    }
    /**
     * The eye height is kept and exposed for binding, and it stays 0 until a measurement is set.
     */
    public void setEyeHeight(double e) { eyeHeight.set(e); }
    public double getEyeHeight() { return eyeHeight.get(); }
}
