/*
 * SnmpEntity models one SNMP object (a scalar, a table, or a table cell) by its OID string. It
 * optionally resolves that OID to a MIB symbol through MIBDirectory and holds the snmp4j Variable
 * received for it. A table entity collects cells keyed by full OID. Each cell records the index
 * suffix that follows its column symbol's OID. Tables turn their MIB field symbols and indices,
 * including those of an augmented table, into AggreGate TableFormats and VariableDefinitions.
 * Cells convert their Variable into values written into DataRecords. Symbol lookup is lazy:
 * getSymbolFacade retries the directory lookup while no symbol is set.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpEntity {
    /**
     * Same category as the direct Logger.getLogger calls in createTableVariableFormat; most other
     * diagnostics go through SnmpLog instead.
     */
    private static final Logger LOGGER = Logger.getLogger("ag.device.snmp");

    /**
     * Fixed at construction; for a cell it carries the index suffix, e.g. the column OID followed
     * by ".5".
     */
    private final String oid;
    private String name;
    private SnmpEntity parent;
    /**
     * Keyed by each cell's full OID; TreeMap orders these as strings, not numerically, so "…1.10"
     * sorts before "…1.2". initializeMisc creates it, so it is non-null after every constructor.
     */
    private TreeMap<String, SnmpEntity> cells;
    /**
     * Returned by getAugmentOidString only when this entity is a real table; otherwise that getter
     * yields null.
     */
    private String augmentOidString;
    /**
     * The OID text after the column symbol's OID and its dot; null until set, and setEntryIndex
     * ignores null.
     */
    private String entryIndex;
    private Variable variable;
    /**
     * Null when no MIB symbol matches the OID; getSymbolFacade then repeats the directory lookup
     * on each call.
     */
    private MibValueSymbolFacade symbol;
    /**
     * Entry indices of cells added through addCell; a set, so a row index shared by several
     * columns is held once.
     */
    private final Set<String> indices = new HashSet<>();
    private boolean isUsed = false;

    /**
     * OID and, via initializeMisc, the name are both taken from the symbol.
     */
    public SnmpEntity(MibValueSymbol aSymbol) {
        symbol = new MibValueSymbolFacade(aSymbol);
        oid = symbol.getOidString();
        initializeMisc();
        SnmpLog.entity().debug("SnmpEntity " + this + " created from a MibValueSymbol " + aSymbol.getName());
    }

    /**
     * initializeSymbol must run before initializeMisc, because the name comes from the symbol or,
     * when none is found, from the directory's exact variable name for this OID.
     */
    public SnmpEntity(String oidString) {
        oid = oidString;
        initializeSymbol();
        initializeMisc();
    }

    public SnmpEntity(String oidString, Variable aVariable) {
        this(oidString);
        setVariable(aVariable);
    }

    public SnmpEntity(VariableBinding aVariableBinding) {
        this(aVariableBinding.getOid().toString(), aVariableBinding.getVariable());
        SnmpLog.entity().debug("SnmpEntity " + this + " created from Variable Binding " + aVariableBinding);
    }

    /**
     * The given name overrides whatever name initializeMisc derived from the resolved symbol.
     */
    private SnmpEntity(String oidString, String nameString) {
        this(oidString);
        setName(nameString);
    }

    /**
     * The symbol argument supplies only the name; the stored symbol is still resolved from
     * oidString.
     */
    public SnmpEntity(String oidString, MibValueSymbol aMibValueSymbol, String augmentString) {
        this(oidString, aMibValueSymbol.getName());
        setAugmentOidString(augmentString);
        SnmpLog.entity().debug("SnmpEntity " + this + " created by OID and Mib Value Symbol " + aMibValueSymbol + " and augment " + augmentString);
    }

    /**
     * Builds a fresh facade around the augmented facade's raw symbol.
     */
    public SnmpEntity(MibValueSymbolFacade augmentedSymbol) {
        this(augmentedSymbol.getSymbol());
    }

    /**
     * Creates a Variable of the symbol's type and fills it from the next index component of the
     * stream, honouring the size constraint. It then builds the cell OID from the symbol OID plus
     * the stream's value string. For example, symbol OID 1.3.6.1.2.1.2.2.1.2 with stream value "3"
     * gives 1.3.6.1.2.1.2.2.1.2.3 and entryIndex "3". A null variable or a failed read is only
     * logged, and the entity is still created.
     */
    public static SnmpEntity createIndexCell(final MibValueSymbolFacade aSymbol, final SnmpEntity parentSnmpEntity, final SnmpIndexStream anSnmpIndexStream) {
        if (aSymbol == null) return null;
        final Variable variable = aSymbol.createVariable();
        if (variable == null)
            SnmpLog.building().debug("Null variable created for " + aSymbol);
        final Integer length = aSymbol.getSizeConstraint();
        final OID indexOid = anSnmpIndexStream.readNextAndPutIntoConstrainedBy(variable, length);
        if (variable != null && indexOid == null) {
            SnmpLog.building().debug("Reading " + variable + " with length constraint " + length + " from " + anSnmpIndexStream + " produced null");
        }
        // An empty stream value yields the bare symbol OID with no trailing dot.
        final String fullOid = aSymbol.getOidString() + (anSnmpIndexStream.valueAsString().isEmpty() ? "" : ("." + anSnmpIndexStream.valueAsString()));
        final SnmpEntity entity = new SnmpEntity(fullOid, variable);

        // Only the back link is set; the parent's cells map is not updated here, unlike addCell.
        entity.setParent(parentSnmpEntity);
        entity.setEntryIndex(anSnmpIndexStream.valueAsString());
        SnmpLog.building().debug("SnmpEntity " + entity + " created by OID and parent " + parentSnmpEntity + " and index data " + anSnmpIndexStream);

        return entity;
    }

    public String getName() {
        return name;
    }

    /**
     * Non-tables always get null. For tables, the symbol-derived augment OID is computed only to
     * log a mismatch; the stored value is what is returned.
     */
    public String getAugmentOidString() {
        if (!isRealTable()) return null;
        final MibValueSymbolFacade augmentedTableSymbol = this.getAugmentedSymbol();
        if (augmentedTableSymbol != null) {
            final String newAugmentOid = augmentedTableSymbol.getOidString();
            if (!newAugmentOid.equals(augmentOidString))
                SnmpLog.building().debug("New version of augment OID " + newAugmentOid + " is not equal to old one " + augmentOidString + " for " + this);
        }
        return augmentOidString;
    }

    public MibValueSymbolFacade getAugmentedSymbol() {
        return symbol.getAugmentedSymbol();
    }

    public String getOid() {
        return oid;
    }

    /**
     * Prefers the syntax tag of the received value and falls back to the MIB symbol's declared tag
     * when no value has been set.
     */
    public int getSyntax() {
        if (variable == null) return symbol.getSyntaxTagValue();
        return variable.getSyntax();
    }

    public String getEntryIndex() {
        return entryIndex;
    }

    @Override
    public String toString() {
        // Renders, for example, "ifDescr.3 (1.3.6.1.2.1.2.2.1.2.3)"; an empty or null index adds
        // no suffix, and a null name prints as "null".
        return name + (entryIndex != null && !entryIndex.isEmpty() ? "." + entryIndex : "") + " (" + oid + ")";
    }

    /**
     * A live view of the map values, in the map's string order of OIDs.
     */
    public Collection<SnmpEntity> getCells() {
        return cells.values();
    }

    /**
     * A cell whose symbol belongs to a different table (its symbol's grandparent table has another
     * OID) is rejected. A cell with no resolvable table symbol is accepted. A cell with an OID
     * already present replaces the earlier one, and the added cell's parent becomes this entity.
     */
    public void addCell(final SnmpEntity anSnmpEntity) {
        if (anSnmpEntity.getParentTableSymbol() != null && !anSnmpEntity.getParentTableSymbol().getOidString().equals(getOid())) {
            SnmpLog.building().debug("Ignoring new cell " + anSnmpEntity + " for " + this);
            return;
        }
        cells.put(anSnmpEntity.getOid(), anSnmpEntity);
        if (!indices.contains(anSnmpEntity.getEntryIndex()))
            indices.add(anSnmpEntity.getEntryIndex());
        anSnmpEntity.setParent(this);
    }

    public void addAsRecordTo(final DataTable aDataTable) {
        final DataRecord dr = aDataTable.addRecord();

        dr.setValue("name", getName());
        dr.setValue("oid", getOid());

        Set<String> columnOidStrings = new TreeSet<>();
        final DataTable columnsTable = dr.getDataTable("columns");
        for (final SnmpEntity each : getCells()) {
            String columnOid = each.getOidButIndex();
            columnOidStrings.add(columnOid);
        }
        for (final String each : columnOidStrings)
            columnsTable.addRecord().setValue(0, each);

        dr.setValue("columns", columnsTable);
    }

    public void setVariable(final Variable aVariable) {
        variable = aVariable;
    }

    /**
     * Merges an entity with the same OID into this one, and throws only when both have names and
     * they differ. The parent is overwritten even with null, and cells pass through addCell's
     * table filter. The augment OID comes from the other entity's getter, so a non-table source
     * clears it. The variable is replaced only by a non-null one.
     */
    public void refreshFrom(final SnmpEntity anSnmpEntity) throws AnotherNameForSameOidException {
        final String newName = anSnmpEntity.getName();
        if (newName != null && this.name != null && !this.name.equals(newName))
            throw new AnotherNameForSameOidException(this.oid, newName, this.name);
        if (newName != null)
            setName(newName);
        setParent(anSnmpEntity.getParent());
        this.addCells(anSnmpEntity.getCells());
        this.setAugmentOidString(anSnmpEntity.getAugmentOidString());
        this.setVariable(anSnmpEntity.getVariable() != null ? anSnmpEntity.getVariable() : this.variable);
        this.setSymbolFacade(anSnmpEntity.getSymbolFacade());
    }

    public void setAugmentOidString(final String augmentString) {
        this.augmentOidString = augmentString;
    }

    public void setName(final String aString) {
        this.name = aString;
    }

    public void setParent(final SnmpEntity anEntity) {
        this.parent = anEntity;
        SnmpLog.entity().debug("Parent for " + this + " is " + anEntity);
    }

    public SnmpEntity getParent() {
        return parent;
    }

    /**
     * Walks from a column symbol to its entry symbol and then to that entry's parent, e.g. ifDescr
     * → ifEntry → ifTable. It returns the latter only when it is a table. It reads the symbol
     * field directly, so no lazy lookup happens here.
     */
    public MibValueSymbolFacade getParentTableSymbol() {
        if (symbol == null) return null;
        final MibValueSymbolFacade entrySymbol = symbol.getParent();
        if (entrySymbol == null) {
            SnmpLog.building().debug("Entry symbol is null for " + this);
            return null;
        }
        final MibValueSymbolFacade parentTable = entrySymbol.getParent();
        if (!parentTable.isTable()) return null;
        return parentTable;
    }

    public Variable getVariable() {
        return variable;
    }

    /**
     * Yields the name of the type the syntax refers to, such as "InetAddressType"; base types with
     * no reference symbol give null.
     */
    public String getSyntaxName() {
        if (getSymbol()==null) return null;
        // Only a symbol declared as an SNMP OBJECT-TYPE has a syntax.
        final SnmpObjectType type = getSymbolFacade().getType();
        if (type == null) return null;
        final MibType s = type.getSyntax();
        if (s == null) return null;
        final MibTypeSymbol referenceSymbol = s.getReferenceSymbol();
        if (referenceSymbol == null) return null;
        return referenceSymbol.getName();
    }

    /**
     * Overwrites the current symbol, possibly with null when the directory has no match.
     */
    public void initializeSymbol() {
        this.symbol = extractSymbolByOid(getOid());
    }

    /**
     * Also replaces cells with an empty map, so calling this after cells were added discards them.
     */
    public void initializeMisc() {
        setName(symbol != null ? symbol.getName() : MIBDirectory.getMibDirectory().getVariableNameExact(this.oid));
        this.cells = new TreeMap<>();
    }

    /**
     * A differing name or type name is only logged; the new facade replaces the old one in every
     * case.
     */
    public void setSymbolFacade(final MibValueSymbolFacade aMibValueSymbolFacade) {
        if (getSymbol() != null && (!getSymbol().getName().equals(aMibValueSymbolFacade.getName()) || !getSymbol().getType().getName().equals(aMibValueSymbolFacade.getSymbol().getType().getName())))
            SnmpLog.building().debug("Setting an ambiguous symbol for " + this);
        this.symbol = aMibValueSymbolFacade;
    }

    /**
     * A null argument leaves the existing symbol unchanged.
     */
    public void setSymbol(final MibValueSymbol aMibValueSymbol) {
        if (aMibValueSymbol == null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Trying to set a NULL symbol symbol for " + this);
            return;
        }
        setSymbolFacade(new MibValueSymbolFacade(aMibValueSymbol));
    }

    public MibValueSymbol getSymbol() {
        final MibValueSymbolFacade symbolFacade = getSymbolFacade();
        if (symbolFacade == null) return null;
        return symbolFacade.getSymbol();
    }

    /**
     * Every call while unresolved performs a new directory lookup by OID.
     */
    public MibValueSymbolFacade getSymbolFacade() {
        if (symbol == null)
            initializeSymbol();
        return symbol;
    }

    public boolean isInetAddressType() {
        final String syntaxName = getSyntaxName();
        if (syntaxName == null) return false;
        return syntaxName.equals("InetAddressType");
    }

    /**
     * An empty index is accepted and then expects the OID to equal the symbol OID alone. A
     * mismatch between the OID and symbol OID plus "." plus index is only logged; the index is
     * kept.
     */
    public void setEntryIndex(final String indexString) {
        if (indexString == null) return;
        this.entryIndex = indexString;
        if (!getOid().equals(getSymbolFacade().getOidString() + (entryIndex != null && !entryIndex.isEmpty() ? "." + entryIndex : "")))
            SnmpLog.building().debug("Possibly, an incorrect entry index " + indexString + " is set for " + this);
    }

    public void addCells(final Collection<SnmpEntity> snmpEntities) {
        for (final SnmpEntity each : snmpEntities)
            this.addCell(each);
    }

    public boolean hasCells() {
        return !cells.isEmpty();
    }

    /**
     * Takes the OID text after the argument symbol's OID and its dot. For example, symbol OID
     * 1.3.6.1.2.1.2.2.1.2 has length 19, so slicing starts at 20, and oid 1.3.6.1.2.1.2.2.1.2.5
     * yields "5". When the OID has no suffix, nothing changes. The slice uses the argument's OID
     * length even when the mismatch above is logged.
     */
    public void setEntryIndexUsing(final MibValueSymbol aMibValueSymbol) {
        final ObjectIdentifierValue symbolOid = SnmpVariableUtils.getOidOf(aMibValueSymbol);
        if (!symbolOid.equals(getSymbolFacade().getOidString()))
            SnmpLog.building().debug("Argument (" + aMibValueSymbol.getName() + " - " + symbolOid + ") of setEntryIndexUsing is not equal to entity's symbol (" + getSymbolFacade() + " - " + getSymbolFacade().getOidString());

        final int index = symbolOid.toString().length() + 1;
        if (index >= oid.length())
            return;

        final String eachEntryIndex = oid.substring(index);
        setEntryIndex(eachEntryIndex);
    }

    public void setUsed(final boolean b) {
        this.isUsed = b;
    }

    public boolean isUsed() {
        return isUsed;
    }

    /**
     * Uses the symbol field directly, so the symbol must already be resolved. Entities with cells
     * get a table definition. Others get a scalar definition whose readability and writability
     * come from the symbol, placed in a group made of "remote" and the computed group name.
     */
    public VariableDefinition createVariableDefinition(final int grouping) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Creating Variable Definition for oid: " + getOid() + " name: " + symbol.getName());

        final TableFormat format = createVariableFormat();
        final String groupName = SnmpVariableUtils.getVariableGroupName(symbol.getSymbol(), grouping);
        final VariableDefinition definition = hasCells() ? SnmpVariableUtils.createTableVariableDefinition(symbol.getSymbol(), format, groupName) : new VariableDefinition(symbol.getName(), format,
                SnmpVariableUtils.canReadVariable(symbol.getSymbol()), SnmpVariableUtils.canWriteVariable(symbol.getSymbol()), symbol.getName(), ContextUtils.createGroup(new String[]{"remote", groupName}));
        definition.setHelp(SnmpVariableUtils.getVariableHelpFromSymbol(symbol.getSymbol()));
        definition.setDescription(MIBDirectory.getMibDirectory().extractDescription(symbol.getSymbol()));
        return definition;
    }

    public TableFormat createVariableFormat() {
        return hasCells() ? createTableVariableFormat() : SnmpVariableUtils.createSingleFieldVariableFormat(this);
    }

    /**
     * Builds one field per distinct field symbol name and keeps the first symbol of each name. A
     * field is kept when it is an index or when the table has any cells. An empty table therefore
     * gets only its index columns, plus the hidden string "entryIndex" field that is always
     * appended last.
     */
    public TableFormat createTableVariableFormat() {
        final TableFormat format = new TableFormat();
        List<MibValueSymbol> fieldSymbols = symbol.getAllFieldSymbols();
        for (final MibValueSymbol field : fieldSymbols) {
            if (format.getField(field.getName()) != null) continue;
            // A temporary SnmpEntity built from the field symbol supplies the per-field type
            // details.
            final FieldFormat ff = SnmpVariableUtils.createFieldFormat(field, new SnmpEntity(field), hasIndex(field));
            if (ff == null) {
                Logger.getLogger("ag.device.snmp").debug("Unable to create field format for " + field);
                continue;
            }
            if (hasIndex(field) || !isEmpty() || hasCellsIn(field)) {
                format.addField(ff);
                continue;
            }

            Logger.getLogger("ag.device.snmp").debug("Ignoring empty field " + field.getName() + " in " + this);
        }

        format.addField(FieldFormat.create("entryIndex", 'S').setHidden(true));
        return format;
    }

    /**
     * Matches by comparing the field's OID value text with each index value text, covering indices
     * inherited from an augmented table too.
     */
    private boolean hasIndex(final MibValueSymbol field) {
        for (final SnmpIndex index : getAllIndices()) {
            final MibValue indexSymbol = index.getValue();
            if (indexSymbol == null) continue;
            if (field.getValue().toString().equals(indexSymbol.toString()))
                return true;
        }
        return false;
    }

    private boolean isEmpty() {
        return !hasCells();
    }

    /**
     * Matches cells by name only, so any row with that column counts.
     */
    public boolean hasCellsIn(final MibValueSymbol fieldSymbol) {
        return getAnyCellNamed(fieldSymbol.getName()) != null;
    }

    /**
     * Each OID includes the cell's index suffix, in cell order; no index stripping is done here.
     */
    public Collection<String> getColumnOids() {
        final Collection<String> oids = new LinkedList<String>();

        for (final SnmpEntity each : getCells())
            oids.add(each.getOid());
        return oids;
    }

    /**
     * Cuts the OID before the last occurrence of the index text and drops the separating dot. For
     * example, oid …1.2.5 with index "5" has lastIndexOf at 20, so endIndex is 19, leaving
     * 1.3.6.1.2.1.2.2.1.2.
     */
    public String getOidButIndex() {
        if (getEntryIndex() == null) return getOid();
        final int endIndex = getOid().lastIndexOf(getEntryIndex()) - 1;
        if (endIndex < 0)
            SnmpLog.building().debug("Possibly, incorrect entry index " + getEntryIndex() + " in " + this);
        String columnOidWithoutIndex = getOid();
        columnOidWithoutIndex = columnOidWithoutIndex.substring(0, endIndex);

        return columnOidWithoutIndex;
    }

    /**
     * Returns the first matching cell in OID string order, or null when there are no cells.
     */
    public SnmpEntity getAnyCellNamed(final String columnName) {
        if (!hasCells()) return null;
        for (final SnmpEntity each : getCells()) {
            if (each.getName().equals(columnName))
                return each;
        }
        return null;
    }

    /**
     * Recomputes every cell's entry index from its own symbol's OID; cells lacking a symbol or OID
     * are skipped.
     */
    public void setIndices() {
        for (final SnmpEntity cell : getCells()) {
            final MibValueSymbol eachSymbol = cell.getSymbol();
            if (eachSymbol == null) continue;

            final ObjectIdentifierValue eachOid = SnmpVariableUtils.getOidOf(eachSymbol);
            if (eachOid == null) continue;
            cell.calculateAndSetIndex(eachOid);
        }
    }

    /**
     * Same slicing as setEntryIndexUsing, but with no symbol check; a cell whose OID has no suffix
     * keeps its old index.
     */
    private void calculateAndSetIndex(ObjectIdentifierValue anOid) {
        final String oidString = anOid.toString();
        final int index = oidString.length() + 1;

        if (index < getOid().length()) {
            final String eachEntryIndex = getOid().substring(index);
            setEntryIndex(eachEntryIndex);
        }
    }

    /**
     * The grouping mode is read as the "snmpGrouping" int of the named device service variable,
     * fetched with the context manager's caller controller. Augmenting tables with cells then have
     * their format rebuilt by createTableVariableFormat.
     */
    public VariableDefinition buildSnmpVariableDefinition(final DeviceContext deviceContext, final String serviceVariableName) throws ContextException {
        SnmpLog.building().debug("Building definition for " + this);
        VariableDefinition vd = createVariableDefinition(deviceContext.getVariable(serviceVariableName, deviceContext.getContextManager().getCallerController()).rec().getInt("snmpGrouping"));
        if (hasCells() && getAugmentOidString() != null) {
            vd.setFormat(createTableVariableFormat());
        }

        return vd;
    }

    /**
     * Requires a resolved table symbol whose entry symbol declares the INDEX list.
     */
    public ArrayList<SnmpIndex> getIndices() {
        return getTableEntrySymbol().getIndices();
    }

    private MibValueSymbolFacade getTableEntrySymbol() {
        return symbol.getEntriesSymbol();
    }

    /**
     * Reads the symbol field without triggering the lazy lookup.
     */
    public boolean isRealTable() {
        if (symbol == null) return false;
        return symbol.isTable();
    }

    /**
     * Looks for an aggregated entity registered under the augment OID and, failing that, builds
     * one from the augmented symbol. The service then supplies the matching entity. Any exception
     * from the service is logged and turned into null.
     */
    public SnmpEntity obtainOrCreateAugmentedEntity(final SnmpService snmpService) {
        final String augmentOid = getAugmentOidString();
        if (augmentOid == null) return null;

        AggreGatedSnmpEntity augmented = snmpService.obtainAggreGatedEntityByOid(augmentOid);
        if (augmented == null) {
            final MibValueSymbolFacade augmentedSymbol = getAugmentedSymbol();
            if (augmentedSymbol == null) {
                SnmpLog.building().debug("Unable to find augmented symbol for " + augmentOid);
                return null;
            }
            augmented = new AggreGatedSnmpEntity(augmentedSymbol);
        }

        try {
            return snmpService.obtainEntity(augmented);
        } catch (Exception ex) {
            SnmpLog.building().debug("Error while obtaining augmented entity for " + getOid(), ex);
            return null;
        }
    }

    public MibValueSymbolFacade getFieldSymbolNamed(final String fieldName) {
        return symbol.getFieldNamed(fieldName);
    }

    /**
     * Checks run in a fixed order. TimeTicks become a long. OBJECT IDENTIFIER values become a
     * name. OctetStrings are handled by their syntax's textual convention. Anything not handled
     * earlier falls back to toString.
     */
    public Object convertSnmpToAggreGate(Collection<SnmpEntity> recordSnmpEntities) {
        if (variable == null) return null;
        if (variable instanceof Null) return null;
        if (variable.getSyntax() == SMIConstants.SYNTAX_TIMETICKS)
            return variable.toLong();
        if (variable.getSyntax() == SMIConstants.SYNTAX_OBJECT_IDENTIFIER) {
            // When this entity's own OID equals its symbol's OID, the symbol name is returned
            // rather than a directory lookup of the value.
            if (symbol != null && symbol.getOidString().equals(getOid()))
                return symbol.getName();

            return MIBDirectory.getMibDirectory().getShortVariableNameRough(variable.toString());
        }

        if (variable instanceof OctetString) {
              if (symbol == null)
                  return SnmpVariableUtils.convertOctetStringWithUnknownSyntax((OctetString) variable);

            final MibSymbol refSymbol = symbol.getType().getSyntax().getReferenceSymbol();

            if (refSymbol != null) {
                final String syntaxName = refSymbol.getName();
                // Any syntax name containing "DisplayString" qualifies; the bytes are decoded with
                // the platform default charset.
                if (syntaxName.contains("DisplayString")) {
                    byte[] bytes = ((OctetString) variable).toByteArray();
                    return new String(bytes);
                }

                if (syntaxName.equals("IpAddress"))
                    return SnmpVariableUtils.convertToIpAddress(variable);

                // Needs the row's other cells to find the matching InetAddressType; a null result
                // falls through to the later checks.
                if ((syntaxName.equals("InetAddress"))) {
                    final Object val = SnmpVariableUtils.convertToInetAddress(this, recordSnmpEntities);
                    if (val != null) return val;
                }

                if (syntaxName.equals("PhysAddress"))
                    return ((OctetString) variable).toHexString();


                // Follows the DateAndTime layout: bytes 0–1 hold a big-endian year, masked so the
                // low byte is read unsigned, then month, day, hour, minutes and seconds.
                // Deci-seconds and any timezone bytes are ignored, and the local time zone
                // applies.
                if (syntaxName.equals("DateAndTime")) {
                    byte[] bytes = ((OctetString) variable).toByteArray();
                    int year = ((bytes[0] << 8) | (bytes[1] & 0xff));
                    int month = bytes[2];
                    int day = bytes[3];
                    int hours = bytes[4];
                    int minutes = bytes[5];
                    int seconds = bytes[6];

                    // GregorianCalendar months are zero-based, hence month - 1.
                    final GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);

                    return calendar.getTime();
                } else {

                    // Other textual conventions are formatted by their DISPLAY-HINT; a null result
                    // falls back to variable.toString().
                    final String displayHint = SnmpVariableUtils.getDisplayHint(refSymbol);
                    final String hintedValue = SnmpVariableUtils.getHintedValueOrNull(variable, oid, displayHint);
                    if (hintedValue != null)
                        return hintedValue;
                }
            }
        }

        return variable.toString();
    }

    /**
     * True when the cell's table symbol has this entity's OID.
     */
    public boolean includes(final SnmpEntity cellEntity) {
        return cellEntity.getParentTableSymbol().getOidString().equals(getOid());
    }

    private static MibValueSymbolFacade extractSymbolByOid(final String oid) {
        final MibValueSymbol s = MIBDirectory.getMibDirectory().findSymbolByOid(oid);
        if (s == null) return null;
        return new MibValueSymbolFacade(s);
    }

    /**
     * The entity's name selects the target field. An unnamed entity, a missing field or a missing
     * format is logged and nothing is written. The value is converted with the row cells, which
     * InetAddress needs, and then coerced to the field's type. A null result is still written.
     */
    public void writeToWithIn(final DataRecord rec, final Collection<SnmpEntity> rowCells, SnmpEntity tableEntity) {
        final String fieldName = getName();
        if (fieldName == null) {
            SnmpLog.building().debug("Unnamed entity detected while building datatable for " + tableEntity);
            return;
        }

        if (!rec.getFormat().hasField(fieldName)) {
            SnmpLog.building().debug("Prepared record has no field " + fieldName + " while building datatable for " + tableEntity);
            return;
        }

        final FieldFormat format = rec.getFormat(fieldName);

        if (format == null) {
            SnmpLog.building().debug("No format prepared for field " + fieldName + " while building datatable for " + tableEntity);
            return;
        }
        final Object value = this.convertSnmpToAggreGate(rowCells);
        final Object converted = DataTableConversion.convertValueToField(format, value);
        if (converted == null) {
            SnmpLog.building().debug("Null value of " + fieldName + " while building datatable for " + tableEntity);
        }
        rec.setValue(fieldName, converted);
    }

    /**
     * Each external index is resolved to a name through a temporary SnmpEntity built from the
     * index value's OID, and that name must match a field in the given format. Unmatched indices
     * are logged and left out.
     */
    public List<FieldFormat> getExternalIndexFieldFormatsFrom(final TableFormat format) {
        final List<SnmpIndex> externalIndices = getExternalIndices();
        final List<FieldFormat> fields = new LinkedList<FieldFormat>();
        for (final SnmpIndex eachIndex : externalIndices) {
            final SnmpEntity entity = new SnmpEntity(eachIndex.getValue().toString());
            final String fieldName = entity.getName();

            final FieldFormat field = format.getField(fieldName);

            if (field != null) fields.add(field);
            else SnmpLog.building().debug("Unable to find field named " + fieldName + " for external index " + eachIndex + " of " + this);
        }
        return fields;
    }

    private List<SnmpIndex> getExternalIndices() {
        List<SnmpIndex> foreignIndices = new LinkedList<SnmpIndex>();
        for (final SnmpIndex index : getAllIndices()) {
            if (index == null) {
                SnmpLog.building().debug("Null index detected in " + this);
                continue;
            }
            if (index.getValue() == null) {
                SnmpLog.building().debug("Null value in index " + index + " of " + this);
                continue;
            }

            // An index is external when its value's OID does not lie under this entity's OID.
            if (!index.getValue().toString().startsWith(getOid() + "."))
                foreignIndices.add(index);
        }
        return foreignIndices;
    }

    /**
     * Own indices come first, then augmented entry indices not already present by their string
     * form. LinkedHashMap keeps this insertion order.
     */
    public List<SnmpIndex> getAllIndices() {
        final LinkedHashMap<String, SnmpIndex> allIndices = new LinkedHashMap<>();
        final ArrayList<SnmpIndex> ownIndices = getIndices();

        for (final SnmpIndex each : ownIndices)
            allIndices.put(each.toString(), each);

        final MibValueSymbolFacade augmentedSymbol = getAugmentedSymbol();
        final ArrayList<SnmpIndex> augmentedIndices = augmentedSymbol == null ? new ArrayList<SnmpIndex>() : augmentedSymbol.getEntriesSymbol().getIndices();

        for (final SnmpIndex each : augmentedIndices) {
            final String indexName = each.toString();
            if (!allIndices.containsKey(indexName))
                allIndices.put(indexName, each);
        }

        return new LinkedList<SnmpIndex>(allIndices.values());
    }



    /**
     * Own cells followed by the augmented table's cells, without removing duplicates; no
     * augmentation adds nothing.
     */
    public LinkedList<SnmpEntity> obtainAllCells(SnmpService anSnmpService) {
        final LinkedList<SnmpEntity> allCells = new LinkedList<SnmpEntity>(getCells());
        allCells.addAll(obtainAugmentedCells(anSnmpService));
        return allCells;
    }

    private Collection<SnmpEntity> obtainAugmentedCells(final SnmpService anSnmpService) {
        final SnmpEntity augmentedEntity = obtainOrCreateAugmentedEntity(anSnmpService);
        if (augmentedEntity == null) return new LinkedList<SnmpEntity>();
        return augmentedEntity.getCells();
    }
}
