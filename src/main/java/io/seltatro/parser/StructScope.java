/*
 * Builds an ORC struct schema one field at a time and, in parallel lists, the translator, Avro
 * field position and ORC column index for each field. translate then copies one Avro record into
 * row row of the ORC column vectors, and initCols prepares those vectors, both in the order the
 * fields were added.
 */
package io.seltatro.parser;

import java.util.ArrayList;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.orc.TypeDescription;

public class StructScope {
  public void addTranslator(Schema.Field avroField, String orcFieldName, ParserType.AvroOrcTranslator t) {
    m_translators.add(t);
    m_translatorInputCol.add(avroField.pos());
    // The column index is taken before the field is added, so it equals the new field's position;
    // the third field added gets index 2.
    m_translatorOutputCol.add(m_orcSchema.getFieldNames().size());

    m_orcSchema.addField(orcFieldName, t.getType());
  }

  public void addColumn(Schema.Field avroField, ParserType fdlType) {

    ParserType.AvroOrcTranslator trans = fdlType.makeAvroOrcTranslator(avroField.schema());
    m_translators.add(trans);
    m_translatorInputCol.add(avroField.pos());
    m_translatorOutputCol.add(m_orcSchema.getFieldNames().size());

    // The ORC column takes the snake-case form of the Avro field name.
    m_orcSchema.addField(Parser.toSnakeCase(avroField.name()), trans.getType());
  }

  public void translate(int row, GenericRecord avro, ColumnVector[] cols) {
    for(int i = 0 ; i < m_translators.size() ; i++) {
      // The cols array must be laid out in the order of this struct's fields.
      m_translators.get(i).accept(row, cols[m_translatorOutputCol.get(i)], avro.get(m_translatorInputCol.get(i)));
    }
  }

  public void initCols(ColumnVector[] cols) {
    for(int i = 0 ; i < m_translators.size() ; i++) {
      m_translators.get(i).initColumnVector(cols[m_translatorOutputCol.get(i)]);
    }
  }

  public TypeDescription getStructType() { return m_orcSchema; }

  private TypeDescription m_orcSchema = TypeDescription.createStruct();
  private ArrayList<ParserType.AvroOrcTranslator> m_translators = new ArrayList<>();
  private ArrayList<Integer> m_translatorInputCol = new ArrayList<>();
  private ArrayList<Integer> m_translatorOutputCol = new ArrayList<>();
}
